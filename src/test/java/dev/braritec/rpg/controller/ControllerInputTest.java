/*
 * Checks the gamepad input shaping: radial deadzone rescaling, trigger hysteresis, rising-edge
 * presses that wait for a released pad, and clamped settings with bad bindings dropped.
 */
package dev.braritec.rpg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumMap;
import org.junit.jupiter.api.Test;

/**
 * ControllerMath, ControllerEdges and ControllerSettings are tested directly, with no game
 * running.
 */
class ControllerInputTest {
    @Test
    void sticksUseARadialDeadzoneAndTriggersHysteresis() {
        assertFalse(ControllerMath.stick(0.1F, 0.1F, 0.18).moving());
        assertFalse(ControllerMath.stick(Float.NaN, 0.9F, 0.18).moving());
        assertEquals(1.0F, ControllerMath.stick(1.0F, 0.0F, 0.18).x(), 1e-6);
        assertEquals(1.0F / 3.0F, ControllerMath.stick(0.6F, 0.0F, 0.9).x(), 1e-6);
        assertFalse(ControllerMath.trigger(0.4F, false));
        assertTrue(ControllerMath.trigger(0.4F, true));
        assertFalse(ControllerMath.trigger(0.3F, true));
    }

    @Test
    void edgesReportOnlyNewPressesAfterTheyAreArmedByAReleasedPad() {
        var edges = new ControllerEdges();
        long a = ControllerButton.A.mask(), b = ControllerButton.B.mask();
        assertEquals(0L, edges.update(a, true));
        assertEquals(0L, edges.update(0L, true));
        assertEquals(a, edges.update(a, true));
        assertEquals(b, edges.update(a | b, true));
        assertEquals(0L, edges.update(a | b, false));
        assertFalse(edges.armed());
    }

    @Test
    void sanitizeClampsNumbersAndDropsBadBindings() {
        var settings = new ControllerSettings();
        settings.lookSensitivity = 9.0;
        settings.deadzone = Double.NaN;
        settings.bindings = new EnumMap<>(ControllerButton.class);
        settings.bindings.put(ControllerButton.A, "key.jump");
        settings.bindings.put(ControllerButton.B, "x".repeat(160));
        settings.sanitize();
        assertEquals(3.0, settings.lookSensitivity);
        assertEquals(0.18, settings.deadzone);
        assertEquals(1, settings.bindings.size());
    }
}
