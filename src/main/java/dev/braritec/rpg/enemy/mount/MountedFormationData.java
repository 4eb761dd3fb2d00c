/*
 * Defines the persisted record that links one member of a mounted pair to its partner, holding a
 * shared formation id, the partner's id, a compatibility profile, a role, a neutral flag and the
 * pair's combined threat rating. The codec and the compact constructor enforce the same limits, so
 * a value is valid whether it is decoded or built in code.
 */
package dev.braritec.rpg.enemy.mount;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * The combinedThreatMmr range of -1000 to 4000 matches the clamp in MountedThreatRating.combine,
 * so any combined value it produces is accepted here.
 */
public record MountedFormationData(int schemaVersion, UUID formationId, UUID companionId, String compatibilityProfileId, FormationRole role, boolean neutralMount, int combinedThreatMmr) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    /**
     * schema_version is pinned to exactly 1 by intRange(1, 1), and a blank compatibility profile
     * fails decoding with a readable error. neutral_mount may be absent and then decodes as false;
     * every other field is required.
     */
    public static final Codec<MountedFormationData> CODEC = RecordCodecBuilder.create(instance -> instance.group(Codec.intRange(1, 1).fieldOf("schema_version").forGetter(MountedFormationData::schemaVersion), UUIDUtil.CODEC.fieldOf("formation_id").forGetter(MountedFormationData::formationId), UUIDUtil.CODEC.fieldOf("companion_id").forGetter(MountedFormationData::companionId), Codec.STRING.validate(value -> value.isBlank() ? DataResult.error(() -> "Mounted compatibility profile cannot be blank") : DataResult.success(value)).fieldOf("compatibility_profile_id").forGetter(MountedFormationData::compatibilityProfileId), FormationRole.CODEC.fieldOf("role").forGetter(MountedFormationData::role), Codec.BOOL.optionalFieldOf("neutral_mount", false).forGetter(MountedFormationData::neutralMount), Codec.intRange(-1000, 4000).fieldOf("combined_threat_mmr").forGetter(MountedFormationData::combinedThreatMmr)).apply(instance, MountedFormationData::new));

    public MountedFormationData {
        // These checks repeat the codec's limits and add null checks, so a directly constructed
        // record cannot break the rules the codec applies.
        if (schemaVersion != 1 || formationId == null || companionId == null || compatibilityProfileId == null || compatibilityProfileId.isBlank() || role == null || combinedThreatMmr < -1000 || combinedThreatMmr > 4000) throw new IllegalArgumentException("Invalid mounted formation data");
    }
}
