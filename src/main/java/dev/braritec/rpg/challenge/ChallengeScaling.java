/*
 * Derives a challenge's wave count, XP reward and mobs per wave from party size, average MMR band
 * and the server config limits, with each result clamped to a fixed or configured range.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.spawn.NightSpawnBand;

public final class ChallengeScaling {
    private ChallengeScaling() {}

    public static Plan plan(int participants, int averageMmr, RpgServerConfig.ChallengeRuntime config) {
        if (participants < 1 || config == null)
            throw new IllegalArgumentException("Invalid challenge scaling query");
        NightSpawnBand band = NightSpawnBand.fromAverageMmr(averageMmr);
        // Every two extra players add a wave. Example: 1 player gives 0, 4 players give 1, 5 give
        // 2.
        int extraPartyWaves = Math.max(0, participants - 1) / 2;
        int extraMmrWave = band == NightSpawnBand.HIGH ? 1 : 0;
        // Example: 5 players in the HIGH band give 2 + 2 + 1 = 5, then clamped to maxWaves.
        // Math.clamp throws if maxWaves is below 2.
        int waves = Math.clamp(2 + extraPartyWaves + extraMmrWave, 2, config.maxWaves());
        int rewardXp = Math.clamp(config.baseRewardXp() + config.rewardXpPerWave() * waves, 0, 10_000);
        return new Plan(participants, averageMmr, band, waves, rewardXp, config.maxMobsPerWave());
    }

    /**
     * Uses the same XP formula as plan, applied to an already known wave total.
     */
    public static int rewardXp(int totalWaves, RpgServerConfig.ChallengeRuntime config) {
        if (totalWaves < 1 || config == null) {
            throw new IllegalArgumentException("Invalid challenge reward query");
        }
        return Math.clamp(config.baseRewardXp() + config.rewardXpPerWave() * totalWaves, 0, 10_000);
    }

    public record Plan(
            int participants,
            int averageMmr,
            NightSpawnBand band,
            int totalWaves,
            int rewardXp,
            int maxMobsPerWave) {
        /**
         * Waves outside 1 to 8 are rejected. Example: 3 participants, wave 2, LOW band gives 3 + 2
         * - 1 = 4, then clamped to 2..maxMobsPerWave.
         */
        public int mobsForWave(int wave) {
            if (wave < 1 || wave > 8)
                throw new IllegalArgumentException("Invalid challenge wave");
            int bandAdjustment = switch (band) {
                case LOW -> -1;
                case STANDARD -> 0;
                case HIGH -> 1;
            };
            return Math.clamp(participants + wave + bandAdjustment, 2, maxMobsPerWave);
        }
    }
}
