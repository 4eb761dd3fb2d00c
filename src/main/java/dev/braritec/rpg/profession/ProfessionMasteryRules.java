/*
 * Static rules for profession progression: a cumulative experience curve of 6L² + 60L up to level
 * 50 (18,000 xp), its inverse lookup, conversion from the older 25L(L + 1) curve, and helpers for
 * bonuses, repeated-action award scaling and durability savings. Inputs are clamped rather than
 * rejected.
 */
package dev.braritec.rpg.profession;

import java.util.Arrays;

public final class ProfessionMasteryRules {

    public static final int MAX_LEVEL = 50;
    public static final int MAX_TOTAL_LEVELS = 250;
    public static final int MAX_MASTERED_PROFESSIONS = 5;
    public static final int MAX_BONUS_BASIS_POINTS = 1000;
    public static final int WINDOW_TICKS = 6000;
    public static final int WINDOW_XP_CAP = 300;
    public static final long WINDOW_MILLIS = 300_000L;

    private ProfessionMasteryRules() {}

    public static int totalLevels(int[] experience) {
        int total = 0;
        for (int xp : experience) {
            total += levelForExperience(xp);
        }
        return total;
    }

    public static int[] fitTotalBudget(int[] experience) {
        return Arrays.stream(experience).map(ProfessionMasteryRules::clampExperience).toArray();
    }

    public static int addWithinTotalBudget(int[] experience, int index, int earned) {
        return addExperience(experience[index], earned);
    }

    /**
     * Level is clamped to 0..50, so level 1 needs 66 xp, level 2 needs 144 and level 50 needs
     * 18,000.
     */
    public static int experienceForLevel(int level) {
        int safe = Math.max(0, Math.min(MAX_LEVEL, level));
        return 6 * safe * safe + 60 * safe;
    }

    /**
     * Finds the old level, then maps progress linearly within it, truncating the remainder.
     * Example: 100 is old level 1 (50 to 150) at the halfway point, so the result is 66 + 50 × 78
     * / 100 = 105.
     */
    public static int migrateLegacyExperience(int legacyExperience) {
        int old = Math.clamp(legacyExperience, 0, 63_750);
        int level = 0;
        while (level < MAX_LEVEL && 25 * (level + 1) * (level + 2) <= old) {
            level++;
        }
        if (level == MAX_LEVEL) {
            return experienceForLevel(MAX_LEVEL);
        }
        int start = 25 * level * (level + 1);
        int span = 50 * (level + 1);
        return experienceForLevel(level) + (int) ((long) (old - start)
                * (experienceForLevel(level + 1) - experienceForLevel(level)) / span);
    }

    /**
     * Binary search for the highest level whose threshold fits: 105 xp gives level 1, and negative
     * xp gives level 0.
     */
    public static int levelForExperience(int experience) {
        int safe = Math.max(0, experience);
        int low = 0;
        int high = MAX_LEVEL;
        while (low < high) {
            int middle = (low + high + 1) >>> 1;
            if (experienceForLevel(middle) <= safe) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        return low;
    }

    public static int clampExperience(int experience) {
        return Math.max(0, Math.min(experienceForLevel(MAX_LEVEL), experience));
    }

    /**
     * Summing in long keeps large awards from wrapping before the cap.
     */
    public static int addExperience(int current, int earned) {
        if (earned <= 0) {
            return clampExperience(current);
        }
        long total = (long) clampExperience(current) + earned;
        return (int) Math.min(experienceForLevel(MAX_LEVEL), total);
    }

    /**
     * Twenty basis points per level, so level 50 reaches the 1,000 cap (10%).
     */
    public static int benefitBasisPoints(int level) {
        return Math.min(MAX_BONUS_BASIS_POINTS, Math.max(0, level) * 20);
    }

    /**
     * Returns 0 with no prior actions, then 100%, 50% and 25% up to 16, 40 and 80 prior actions,
     * and 0 beyond that; base 30 after 20 actions gives 15.
     */
    public static int repeatedActionPercent(int priorActions) {
        if (priorActions <= 0) {
            return 0;
        }
        if (priorActions <= 16) {
            return 100;
        }
        if (priorActions <= 40) {
            return 50;
        }
        return priorActions <= 80 ? 25 : 0;
    }

    public static int scaledAward(int base, int priorActions) {
        return base <= 0 ? 0 : base * repeatedActionPercent(priorActions) / 100;
    }

    /**
     * floorMod maps any roll into 0..9,999, so 1,000 basis points spare one point of damage on 10%
     * of rolls.
     */
    public static int reducedDurabilityDamage(int damage, int benefitBasisPoints, int roll) {
        if (damage <= 0) {
            return 0;
        }
        int chance = Math.max(0, Math.min(MAX_BONUS_BASIS_POINTS, benefitBasisPoints));
        return Math.floorMod(roll, 10_000) < chance ? damage - 1 : damage;
    }

    /**
     * The bonus is capped at 1,000 basis points, so the multiplier is at most 1.1.
     */
    public static float qualityMultiplier(int benefitBasisPoints) {
        int safe = Math.max(0, Math.min(MAX_BONUS_BASIS_POINTS, benefitBasisPoints));
        return 1 + safe / 10_000F;
    }
}
