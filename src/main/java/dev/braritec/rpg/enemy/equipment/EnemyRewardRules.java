/*
 * Maps an MMR value to a reward band and scales the band's drop chances, boss experience and
 * trophy counts by configured percentages. Bands are fixed and contiguous, and every scaled result
 * is checked again by the Band constructor.
 */
package dev.braritec.rpg.enemy.equipment;

import dev.braritec.rpg.config.RpgServerConfig;

import java.util.List;

public final class EnemyRewardRules {
    /**
     * Columns are min MMR, exclusive max, catalog tier, equipment and global drop basis points,
     * boss experience and trophy count; the ends are the int minimum and 2^31, so every int falls
     * in exactly one band.
     */
    private static final List<Band> BANDS = List.of(
            new Band(-2_147_483_648L, 800, 0, 800, 10, 250, 1),
            new Band(800, 1_200, 1, 1_500, 35, 250, 1),
            new Band(1_200, 1_600, 2, 2_500, 100, 300, 1),
            new Band(1_600, 2_000, 3, 3_500, 200, 400, 2),
            new Band(2_000, 2_400, 4, 4_500, 350, 550, 3),
            new Band(2_400, 2_147_483_648L, 5, 5_500, 500, 750, 4));

    private EnemyRewardRules() {
    }

    /**
     * Uses default balance, for callers without a server config.
     */
    public static Band forMmr(int mmr) {
        return forMmr(mmr, RpgServerConfig.RewardBalance.defaults());
    }

    public static Band forMmr(
            int mmr,
            RpgServerConfig.RewardBalance balance) {
        for (Band band : BANDS) {
            if (mmr >= band.minimumMmr() && mmr < band.exclusiveMaximumMmr()) {
                return scaled(band, balance);
            }
        }
        // Unreachable while the bands above cover the whole int range.
        throw new IllegalStateException("Every integer MMR must belong to one reward band");
    }

    private static Band scaled(
            Band base,
            RpgServerConfig.RewardBalance balance) {
        // A null balance is rejected rather than treated as 100%.
        if (balance == null) throw new IllegalArgumentException("Reward balance is required");
        return new Band(
                base.minimumMmr(),
                base.exclusiveMaximumMmr(),
                base.catalogTier(),
                scaleBasisPoints(base.equipmentDropBasisPoints(), balance.equipmentDropPercent()),
                scaleBasisPoints(base.globalDropBasisPoints(), balance.globalDropPercent()),
                scale(base.regionalBossExperience(), balance.regionalBossXpPercent()),
                scale(base.regionalBossTrophyCount(), balance.regionalBossTrophyPercent()));
    }

    private static int scaleBasisPoints(int base, int percent) {
        // Drop chances are clamped to 0..10,000 after scaling, so 5,500 at 200% yields 10,000
        // instead of failing validation.
        return Math.clamp(scale(base, percent), 0, 10_000);
    }

    private static int scale(int base, int percent) {
        // Rounds half up for non-negative values, e.g. 35 at 150% is (5250 + 50) / 100 = 53;
        // toIntExact throws if the product overflows int.
        return Math.toIntExact(((long) base * percent + 50L) / 100L);
    }

    public record Band(
            long minimumMmr,
            long exclusiveMaximumMmr,
            int catalogTier,
            int equipmentDropBasisPoints,
            int globalDropBasisPoints,
            int regionalBossExperience,
            int regionalBossTrophyCount) {
        public Band {
            // Negative experience or trophy counts, which a negative percent can produce, are
            // rejected here.
            if (minimumMmr >= exclusiveMaximumMmr || catalogTier < 0 || catalogTier > 5
                    || equipmentDropBasisPoints < 0 || equipmentDropBasisPoints > 10_000
                    || globalDropBasisPoints < 0 || globalDropBasisPoints > 10_000
                    || regionalBossExperience < 0 || regionalBossTrophyCount < 0) {
                throw new IllegalArgumentException("Invalid enemy reward band");
            }
        }
    }
}
