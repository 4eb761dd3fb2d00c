/*
 * Turns a soil plot's state and the crop's growing conditions into an integer score, then maps
 * that score to bonus yield, a quality verdict and a growth-speed bonus. The score method sums
 * points from fertility, rotation, a favored season, a favored biome and a greenhouse flag. The
 * other methods are read only from that sum. Each overload without a balance argument uses fixed
 * thresholds, or the defaults from the server config.
 */
package dev.braritec.rpg.agriculture;

import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.season.Season;

/** Pure scoring for crop rotation, season, biome and greenhouse conditions. */
public final class AgricultureRules {
    public static final int FERTILITY_POINTS = 10;
    public static final int ROTATION_POINTS = 20;
    public static final int SEASON_POINTS = 15;
    public static final int BIOME_POINTS = 10;
    public static final int GREENHOUSE_POINTS = 15;

    private AgricultureRules() {
    }

    /**
     * A plot with lastTouched 0 never counts as rotated, even when its stored family differs from
     * the current one. Unharvested plots default to GRAIN, so planting anything on fresh soil
     * earns no rotation points.
     */
    public static boolean rotated(SoilPlot plot, CropFamily current) {
        return plot.lastTouched() > 0L && plot.lastFamily() != current;
    }

    /**
     * Each season favors two families, and winter favors none.
     */
    public static boolean favoredSeason(Season season, CropFamily family) {
        return switch (season) {
            case SPRING -> family == CropFamily.ROOT || family == CropFamily.FLOWER;
            case SUMMER -> family == CropFamily.GRAIN || family == CropFamily.FLOWER;
            case AUTUMN -> family == CropFamily.GRAIN || family == CropFamily.ROOT;
            case WINTER -> false;
        };
    }

    /**
     * Temperature bands: below 0.5 only ROOT is favored; from 0.5 up to, but not including, 1.2,
     * GRAIN and ROOT are favored; at 1.2 and above only FLOWER is favored. For example, 0.8 favors
     * wheat but not torchflowers.
     */
    public static boolean favoredBiome(float temperature, CropFamily family) {
        if (temperature < 0.5F) {
            return family == CropFamily.ROOT;
        }
        if (temperature < 1.2F) {
            return family == CropFamily.GRAIN || family == CropFamily.ROOT;
        }
        return family == CropFamily.FLOWER;
    }

    public static int score(
            SoilPlot plot,
            CropFamily family,
            Season season,
            float biomeTemperature,
            boolean greenhouse
    ) {
        return score(plot, family, season, biomeTemperature, greenhouse, RpgServerConfig.AgricultureBalance.defaults());
    }

    public static int score(
            SoilPlot plot,
            CropFamily family,
            Season season,
            float biomeTemperature,
            boolean greenhouse,
            RpgServerConfig.AgricultureBalance balance
    ) {
        // Fertility scales linearly. For example, with 10 points per level, fertility 3 gives 30,
        // and adding 20 for rotation and 15 for season makes 65.
        int score = plot.fertility() * balance.fertilityPoints();
        if (rotated(plot, family)) {
            score += balance.rotationPoints();
        }
        if (favoredSeason(season, family)) {
            score += balance.favoredSeasonPoints();
        }
        if (favoredBiome(biomeTemperature, family)) {
            score += balance.favoredBiomePoints();
        }
        if (greenhouse) {
            score += balance.greenhousePoints();
        }
        return score;
    }

    public static int bonusYield(int score) {
        // Score 24 gives 0, 25 to 54 gives 1, and 55 or more gives 2.
        return score >= 55 ? 2 : score >= 25 ? 1 : 0;
    }

    public static int bonusYield(int score, RpgServerConfig.AgricultureBalance balance) {
        // The higher threshold is tested first, so a score that meets both yields 2.
        return score >= balance.secondBonusYieldThreshold()
                ? 2
                : score >= balance.firstBonusYieldThreshold() ? 1 : 0;
    }

    public static boolean highQuality(int score) {
        return score >= 45;
    }

    public static boolean highQuality(int score, RpgServerConfig.AgricultureBalance balance) {
        return score >= balance.highQualityThreshold();
    }

    public static int growthBonusPercent(int score) {
        // Integer division truncates, so score 50 gives 16 percent, and score 120 would give 40
        // but is capped at 35.
        return Math.min(35, score / 3);
    }

    public static int growthBonusPercent(int score, RpgServerConfig.AgricultureBalance balance) {
        return Math.min(balance.maximumGrowthBonusPercent(), score / 3);
    }
}
