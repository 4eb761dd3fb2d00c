/*
 * Holds the persistent zone claim of one legendary mob (its UUID, dimension id and zone
 * coordinates), which the codec reads and writes under snake_case field names.
 */
package dev.braritec.rpg.legendary;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record LegendaryClaim(UUID mobId, String dimensionId, int zoneX, int zoneZ) {
    public static final Codec<LegendaryClaim> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("mob_id").forGetter(LegendaryClaim::mobId),
            Codec.STRING.fieldOf("dimension_id").forGetter(LegendaryClaim::dimensionId),
            Codec.INT.fieldOf("zone_x").forGetter(LegendaryClaim::zoneX),
            Codec.INT.fieldOf("zone_z").forGetter(LegendaryClaim::zoneZ)).apply(instance, LegendaryClaim::new));

    /**
     * Decoding also passes through this constructor, so a null or blank dimension id throws,
     * whether it comes from saved data or from a direct call.
     */
    public LegendaryClaim { if (dimensionId == null || dimensionId.isBlank()) throw new IllegalArgumentException("dimensión legendaria inválida"); }
}
