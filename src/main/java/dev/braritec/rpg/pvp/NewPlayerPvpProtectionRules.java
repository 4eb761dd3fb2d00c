/*
 * Fixes the protection length in ticks at 20 ticks per second, and converts remaining ticks to
 * whole minutes, rounded up, for messages.
 */
package dev.braritec.rpg.pvp;

/** Canonical protection durations and presentation conversions. */
public final class NewPlayerPvpProtectionRules {
    public static final int DEFAULT_TICKS_PER_SECOND = 20;
    /**
     * 120 minutes, which is 120 * 60 * 20 = 144000 ticks. The state codec and constructor also use
     * this as the upper bound.
     */
    public static final int DEFAULT_DURATION_TICKS = 120 * 60 * DEFAULT_TICKS_PER_SECOND;

    private NewPlayerPvpProtectionRules() {
    }

    /**
     * Inputs outside 0..DEFAULT_DURATION_TICKS throw instead of producing a misleading count.
     */
    public static int remainingMinutesCeiling(int remainingTicks) {
        if (remainingTicks < 0 || remainingTicks > DEFAULT_DURATION_TICKS) {
            throw new IllegalArgumentException("Invalid remaining PvP protection ticks");
        }
        int ticksPerMinute = DEFAULT_TICKS_PER_SECOND * 60;
        // Integer ceiling division, so any partial minute is shown as a full one: 1201 ticks gives
        // (1201 + 1199) / 1200 = 2, and 0 gives 0.
        return (remainingTicks + ticksPerMinute - 1) / ticksPerMinute;
    }
}
