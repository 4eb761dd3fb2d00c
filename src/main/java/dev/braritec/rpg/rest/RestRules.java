/*
 * Pure rules for resting: whether the day clock has reached the night-skip point, how much energy
 * a rest restores, and which of four quality levels a rest falls into.
 */
package dev.braritec.rpg.rest;

public final class RestRules {
    private static final int DAY_TICKS = 24_000;

    private RestRules() {
    }

    public static boolean canAdvanceNight(long totalClockTicks, int earliestNightSkipTick) {
        if (earliestNightSkipTick < 0 || earliestNightSkipTick >= DAY_TICKS) {
            throw new IllegalArgumentException("Invalid earliest night-skip tick");
        }
        // floorMod keeps negative totals in range, e.g. -1000 becomes 23000, and 50000 becomes
        // 2000.
        long dayTime = Math.floorMod(totalClockTicks, DAY_TICKS);
        return dayTime >= earliestNightSkipTick;
    }

    public static int restoredEnergy(int current, int maximum, int percent) {
        if (current < 0 || maximum < 1 || current > maximum || percent < 0 || percent > 100) {
            throw new IllegalArgumentException("Invalid rest energy calculation");
        }
        // Rounding up means any nonzero percent gains at least 1; e.g. maximum 30, percent 25
        // gives 7.5, rounded to 8, and current 25 is then capped to 30.
        int targetGain = (int) Math.ceil(maximum * percent / 100.0D);
        return Math.min(maximum, current + targetGain);
    }

    public static RestQuality quality(boolean bed, boolean sheltered) {
        if (bed) {
            return sheltered ? RestQuality.SHELTERED_BED : RestQuality.EXPOSED_BED;
        }
        return sheltered ? RestQuality.SHELTERED_CAMP : RestQuality.EXPOSED_CAMP;
    }

    /**
     * Built from two flags, bed versus camp and sheltered versus exposed; names are lowercased
     * into translation keys elsewhere.
     */
    public enum RestQuality {
        EXPOSED_CAMP,
        SHELTERED_CAMP,
        EXPOSED_BED,
        SHELTERED_BED
    }
}
