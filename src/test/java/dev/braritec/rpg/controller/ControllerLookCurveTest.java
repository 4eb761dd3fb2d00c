/*
 * Checks the controller turn curve: full deflection turns 180 degrees per second scaled by the
 * clamped sensitivity, a frame is capped at 0.05 s, small deflections turn less than linearly and
 * the direction follows the stick's sign.
 */
package dev.braritec.rpg.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ControllerLookCurveTest {
    @Test
    void turnFollowsACappedPowerCurve() {
        assertEquals(9.0, ControllerMath.look(1.0F, 1.0, 0.05), 1e-9);
        assertEquals(9.0, ControllerMath.look(1.0F, 1.0, 2.0), 1e-9);
        assertEquals(-27.0, ControllerMath.look(-1.0F, 10.0, 0.05), 1e-9);
        assertEquals(2.25, ControllerMath.look(1.0F, 0.0, 0.05), 1e-9);
        assertEquals(0.0, ControllerMath.look(1.0F, 1.0, -1.0), 1e-9);
        assertTrue(ControllerMath.look(0.5F, 1.0, 0.05) < 4.5);
    }
}
