/*
 * One remembered chest position together with the game tick it was last confirmed. The position is
 * stored as an immutable copy, and negative ticks are rejected both on decode and in the
 * constructor.
 */
package dev.braritec.rpg.copper;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.util.ExtraCodecs;

public record CopperChestEntry(BlockPos pos, long lastValidatedTick) {
    public static final Codec<CopperChestEntry> CODEC = RecordCodecBuilder.create(instance ->
        instance.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(CopperChestEntry::pos),
            ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("last_validated_tick").forGetter(CopperChestEntry::lastValidatedTick)
        ).apply(instance, CopperChestEntry::new));

    public CopperChestEntry {
        // Stores an immutable copy, so later changes to a mutable position that was passed in
        // cannot alter this entry.
        pos = pos.immutable();
        if (lastValidatedTick < 0L) {
            throw new IllegalArgumentException("tick negativo");
        }
    }
}
