/*
 * Stages 1–4 pass at most once per 60 ticks, but stages 3–4 only wait on earlier urgent stages.
 * Stages 1–2 are suppressed while projecting.
 */
package dev.braritec.rpg.stealth;

final class StealthFeedbackWindow {
    static final int SPACING_TICKS = 60;
    private long seen = Long.MIN_VALUE, next = Long.MIN_VALUE, nextUrgent = Long.MIN_VALUE;

    boolean allow(long tick, int stage, boolean projecting) {
        if (stage < 1 || stage > 4) return false;
        // Game time went backwards: drop any pending cooldown.
        if (tick < seen) next = nextUrgent = Long.MIN_VALUE;
        seen = tick;
        if (projecting && stage < 3) return false;
        boolean urgent = stage >= 3;
        // For example, stage 1 at tick 100 sets next to 160. Stage 3 at tick 120 still passes,
        // because nextUrgent is unset, and moves both limits to 180.
        if (tick < next && (!urgent || tick < nextUrgent)) return false;
        // Saturate instead of overflowing near the end of the tick range.
        long after = tick > Long.MAX_VALUE - SPACING_TICKS ? Long.MAX_VALUE : tick + SPACING_TICKS;
        next = after;
        if (urgent) nextUrgent = after;
        return true;
    }
}
