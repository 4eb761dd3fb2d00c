/*
 * Holds one block's persisted siege damage: where it is, which block id it was recorded against,
 * how many half units it has taken, and when and by which event it was last hit. CODEC maps each
 * component to a named field so that entries round-trip through saved data.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record SiegeDamage(
        String dimensionId, BlockPos pos, String expectedBlockId, int accumulatedHalfUnits,
        long lastImpactMillis, UUID lastEventId) {

    /**
     * Decoding rejects negative half units or negative timestamps through the non-negative codecs.
     */
    public static final Codec<SiegeDamage> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("dimension").forGetter(SiegeDamage::dimensionId),
                    BlockPos.CODEC.fieldOf("pos").forGetter(SiegeDamage::pos),
                    Codec.STRING.fieldOf("expected_block").forGetter(SiegeDamage::expectedBlockId),
                    ExtraCodecs.NON_NEGATIVE_INT
                            .fieldOf("half_units").forGetter(SiegeDamage::accumulatedHalfUnits),
                    ExtraCodecs.NON_NEGATIVE_LONG
                            .fieldOf("last_impact_millis").forGetter(SiegeDamage::lastImpactMillis),
                    UUIDUtil.CODEC.fieldOf("last_event_id").forGetter(SiegeDamage::lastEventId)
            ).apply(instance, SiegeDamage::new));
}
