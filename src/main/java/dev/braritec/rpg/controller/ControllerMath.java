/*
 * Stateless helpers that shape raw analog input: a radial deadzone for sticks, a power curve for
 * camera turning, and hysteresis for triggers.
 */
package dev.braritec.rpg.controller;

public final class ControllerMath {
    public record Stick(float x, float y) {
        public boolean moving() {
            return x != 0 || y != 0;
        }
    }

    public static Stick stick(float x, float y, double zone) {
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            return new Stick(0, 0);
        }
        var length = Math.hypot(x, y);
        var dead = Math.clamp(zone, 0.05d, 0.40d);
        if (length <= dead) {
            return new Stick(0, 0);
        }
        // Maps the magnitude range [dead, 1] to [0, 1] and keeps the direction. With dead 0.2 and
        // length 0.6, the output length is (0.4 / 0.8) = 0.5.
        double scale = ((Math.min(1.0d, length) - dead) / (1.0d - dead)) / length;
        return new Stick((float) (x * scale), (float) (y * scale));
    }

    public static double look(float value, double sensitivity, double seconds) {
        // Returns degrees for this call. At full deflection, sensitivity 1 and the 0.05 s cap, the
        // turn is at most 9.
        return Math.copySign(Math.pow(Math.abs(value), 1.4d), value) * 180.0d
            * Math.clamp(sensitivity, 0.25d, 3.0d) * Math.clamp(seconds, 0.0d, 0.05d);
    }

    public static boolean trigger(float value, boolean wasHeld) {
        // The threshold drops to 0.35 once the trigger is held, so a value hovering near 0.5 does
        // not flicker on and off.
        return value > (wasHeld ? 0.35d : 0.50d);
    }

    private ControllerMath() {
    }
}
