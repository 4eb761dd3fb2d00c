/*
 * Immutable wire snapshot of one protected structure's integrity, built on the server from a
 * SiegeStructureInspectionService.Integrity and decoded on the client through STREAM_CODEC. It
 * carries the structure's root position, the position actually looked at, a translation key for
 * the block name, and damage against the required amount in half units. It also carries a repair
 * timestamp in milliseconds and a member count.
 */
package dev.braritec.rpg.spyglass;

import dev.braritec.rpg.territory.SiegeStructureInspectionService;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Server-authored display data for one protected building observed through a spyglass. */
public record SpyglassStructureSnapshot(
    int x,
    int y,
    int z,
    String blockTranslationKey,
    int damageHalfUnits,
    int requiredHalfUnits,
    long repairsAtMillis,
    int memberCount,
    int lookedAtX,
    int lookedAtY,
    int lookedAtZ
) {
    /**
     * These eleven fields, in this order, form the wire layout, and the translation key is limited
     * to 128 characters. Decoded values pass through the compact constructor, so out-of-range data
     * from the stream throws.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpyglassStructureSnapshot> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::x,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::y,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::z,
            ByteBufCodecs.stringUtf8(128), SpyglassStructureSnapshot::blockTranslationKey,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::damageHalfUnits,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::requiredHalfUnits,
            ByteBufCodecs.VAR_LONG, SpyglassStructureSnapshot::repairsAtMillis,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::memberCount,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::lookedAtX,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::lookedAtY,
            ByteBufCodecs.VAR_INT, SpyglassStructureSnapshot::lookedAtZ,
            SpyglassStructureSnapshot::new
        );

    public SpyglassStructureSnapshot {
        // Example: damage 3 of a required 8 half units passes; damage 9 of 8, a requirement of 0,
        // or a member count of 0 throws.
        if (blockTranslationKey == null || blockTranslationKey.isBlank()
                || damageHalfUnits < 0 || requiredHalfUnits <= 0
                || damageHalfUnits > requiredHalfUnits || repairsAtMillis < 0L
                || memberCount < 1) {
            throw new IllegalArgumentException("Invalid structure integrity snapshot");
        }
    }

    /**
     * Copies both block positions into plain ints. The constructor checks still apply, so an
     * integrity outside these ranges throws here on the server.
     */
    static SpyglassStructureSnapshot from(SiegeStructureInspectionService.Integrity integrity) {
        return new SpyglassStructureSnapshot(
            integrity.root().getX(),
            integrity.root().getY(),
            integrity.root().getZ(),
            integrity.blockTranslationKey(),
            integrity.damageHalfUnits(),
            integrity.requiredHalfUnits(),
            integrity.repairsAtMillis(),
            integrity.memberCount(),
            integrity.lookedAt().getX(),
            integrity.lookedAt().getY(),
            integrity.lookedAt().getZ()
        );
    }
}
