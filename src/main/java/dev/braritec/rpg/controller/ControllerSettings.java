/*
 * Holds mutable, public controller options and a button-to-action map. Because any field can be
 * assigned freely, sanitize brings the numbers back into range and rebuilds the bindings before
 * use.
 */
package dev.braritec.rpg.controller;

import java.util.EnumMap;
import java.util.Map;

public final class ControllerSettings {
    public boolean enabled = true;
    public boolean invertY = false;
    public boolean prompts = true;
    public double lookSensitivity = 1.0d;
    public double cursorSensitivity = 1.0d;
    public double deadzone = 0.18d;
    public Map<ControllerButton, String> bindings = defaults();

    /**
     * Builds a new EnumMap on every call, so settings instances never share one mutable bindings
     * map.
     */
    public static Map<ControllerButton, String> defaults() {
        var map = new EnumMap<ControllerButton, String>(ControllerButton.class);
        map.put(ControllerButton.A, "key.jump");
        map.put(ControllerButton.B, "key.sneak");
        map.put(ControllerButton.X, "key.inventory");
        map.put(ControllerButton.Y, "key.swapOffhand");
        map.put(ControllerButton.LT, "key.use");
        map.put(ControllerButton.RT, "key.attack");
        map.put(ControllerButton.LB, "forest.hotbar.previous");
        map.put(ControllerButton.RB, "forest.hotbar.next");
        map.put(ControllerButton.LS, "key.sprint");
        map.put(ControllerButton.RS, "key.pickItem");
        map.put(ControllerButton.MENU, "forest.pause");
        map.put(ControllerButton.VIEW, "forest.actions");
        map.put(ControllerButton.UP, "key.braritec_rpg.progressive_help");
        map.put(ControllerButton.LEFT, "key.braritec_rpg.orders");
        map.put(ControllerButton.RIGHT, "key.chat");
        map.put(ControllerButton.DOWN, "key.drop");
        return map;
    }

    public void sanitize() {
        // NaN or infinite values reset to their defaults, and finite values are clamped. For
        // example, lookSensitivity 5.0 becomes 3.0. The look and deadzone ranges match the clamps
        // in ControllerMath.
        lookSensitivity = finite(lookSensitivity, 1.0d, 0.25d, 3.0d);
        cursorSensitivity = finite(cursorSensitivity, 1.0d, 0.5d, 2.0d);
        deadzone = finite(deadzone, 0.18d, 0.05d, 0.40d);
        // A null map is replaced with the defaults. A non-null map is filtered and never refilled
        // with defaults, so an empty map stays empty.
        if (bindings == null) {
            bindings = defaults();
        } else {
            // Copies into a new map instead of removing entries, so the map being iterated is
            // never changed. The copy drops null keys, null actions, and actions of 160 characters
            // or more.
            var clean = new EnumMap<ControllerButton, String>(ControllerButton.class);
            bindings.forEach((button, action) -> {
                if (button != null && action != null && action.length() < 160) {
                    clean.put(button, action);
                }
            });
            bindings = clean;
        }
    }

    private static double finite(double value, double fallback, double min, double max) {
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
