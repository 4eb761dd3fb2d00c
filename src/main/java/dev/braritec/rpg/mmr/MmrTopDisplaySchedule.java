/*
 * Decides when the top-MMR display is visible from ticks elapsed in the session. It is hidden for
 * the whole first interval, then shown for the first 1,200 ticks of each later 12,000-tick
 * interval. For example, ticks 12,000 to 13,199 are visible and 13,200 is not.
 */
package dev.braritec.rpg.mmr;

public final class MmrTopDisplaySchedule {

    public static final long INTERVAL_TICKS = 12_000L;
    public static final long VISIBLE_TICKS = 1_200L;

    private MmrTopDisplaySchedule() {
    }

    public static boolean isVisible(long elapsedSessionTicks) {
        if (elapsedSessionTicks < INTERVAL_TICKS) {
            return false;
        }
        return Math.floorMod(elapsedSessionTicks, INTERVAL_TICKS) < VISIBLE_TICKS;
    }
}
