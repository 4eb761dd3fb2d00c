/*
 * Keeps a mob's rating and revision as a serialisable record so the profile can be rebuilt later
 * through restore. Profiles with a revision of zero or less are refused by from, and the
 * constructor applies the same rule to decoded data.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record MobMmrTombstone(UUID mobId, int rating, long revision) {
    /**
     * POSITIVE_LONG rejects a revision of zero or below at decode time, matching the constructor
     * check.
     */
    public static final Codec<MobMmrTombstone> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("mob_uuid").forGetter(MobMmrTombstone::mobId),
            Codec.INT.fieldOf("rating").forGetter(MobMmrTombstone::rating),
            ExtraCodecs.POSITIVE_LONG.fieldOf("revision").forGetter(MobMmrTombstone::revision)
    ).apply(instance, MobMmrTombstone::new));

    public MobMmrTombstone {
        if (mobId == null || revision <= 0) {
            throw new IllegalArgumentException("Invalid mob MMR tombstone");
        }
    }

    public static MobMmrTombstone from(MobMmrProfile profile) {
        if (profile.revision() <= 0) {
            throw new IllegalArgumentException("Baseline profiles do not need tombstones");
        }
        return new MobMmrTombstone(profile.mobId(), profile.rating(), profile.revision());
    }

    public MobMmrProfile restore() {
        return MobMmrProfile.restored(mobId, rating, revision);
    }
}
