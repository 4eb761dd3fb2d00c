/*
 * Turns a bitmask of held buttons into rising-edge presses, with one call per poll. Presses are
 * reported only after the tracker has seen a permitted poll with nothing held.
 */
package dev.braritec.rpg.controller;

public final class ControllerEdges {
    private long previous;
    private boolean armed = false;

    public long update(long held, boolean permitted) {
        if (!permitted) {
            armed = false;
            previous = held;
            return 0L;
        }
        if (!armed) {
            previous = held;
            // Solo se arma cuando no hay botones pulsados, para no generar flancos artificiales.
            if (held == 0L) {
                armed = true;
            }
            return 0L;
        }
        // A bit counts only if it is held now and was not held on the last poll. With previous
        // 0b01 and held 0b11, the result is 0b10.
        long pressed = held & ~previous;
        previous = held;
        return pressed;
    }

    public boolean armed() {
        return armed;
    }

    public void reset() {
        armed = false;
        previous = 0L;
    }
}
