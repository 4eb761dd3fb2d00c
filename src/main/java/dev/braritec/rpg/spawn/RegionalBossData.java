/*
 * Holds per-boss fight state: schema version, boss id, current phase, whether the reward was
 * granted, and the participant list. It is serialized by CODEC and kept consistent with
 * RegionalBossCatalog by the constructor. Updates return new instances, which pass through the
 * same validation.
 */
package dev.braritec.rpg.spawn;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

public record RegionalBossData(
        int schemaVersion,
        String bossId,
        int phase,
        boolean rewardGranted,
        List<UUID> participants
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final Codec<RegionalBossData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .fieldOf("schema_version")
                    .forGetter(RegionalBossData::schemaVersion),
            Codec.STRING.fieldOf("boss_id").forGetter(RegionalBossData::bossId),
            Codec.intRange(1, 3).fieldOf("phase").forGetter(RegionalBossData::phase),
            Codec.BOOL.optionalFieldOf("reward_granted", false)
                    .forGetter(RegionalBossData::rewardGranted),
            UUIDUtil.CODEC.listOf()
                    .optionalFieldOf("participants", List.of())
                    .forGetter(RegionalBossData::participants)
    ).apply(instance, RegionalBossData::new));

    public RegionalBossData(
            int schemaVersion,
            String bossId,
            int phase,
            boolean rewardGranted,
            List<UUID> participants
    ) {
        RegionalBossCatalog.Profile profile = bossId == null
                ? null
                : RegionalBossCatalog.byId(bossId);
        // The copy is taken before validation, so a null list or null entry throws
        // NullPointerException. The duplicate and size checks run on this copy.
        participants = List.copyOf(participants);
        // The boss id must name a catalog profile, the phase must lie within that profile's
        // phases, and there may be at most 256 distinct participants.
        if (schemaVersion != CURRENT_SCHEMA_VERSION
                || bossId == null
                || bossId.isBlank()
                || profile == null
                || phase < 1
                || phase > profile.phases()
                || participants.size() > 256
                || new HashSet<>(participants).size() != participants.size()) {
            throw new IllegalArgumentException("Invalid regional boss data");
        }
        this.schemaVersion = schemaVersion;
        this.bossId = bossId;
        this.phase = phase;
        this.rewardGranted = rewardGranted;
        this.participants = participants;
    }

    /**
     * Math.max never moves the phase backwards. A phase beyond the profile's count still throws:
     * for example, ice_king with advanceTo(3) fails.
     */
    public RegionalBossData advanceTo(int nextPhase) {
        return new RegionalBossData(
                schemaVersion,
                bossId,
                Math.max(phase, nextPhase),
                rewardGranted,
                participants
        );
    }

    /**
     * Only the reward flag changes. Calling this again yields an equal record.
     */
    public RegionalBossData rewarded() {
        return new RegionalBossData(
                schemaVersion,
                bossId,
                phase,
                true,
                participants
        );
    }
}
