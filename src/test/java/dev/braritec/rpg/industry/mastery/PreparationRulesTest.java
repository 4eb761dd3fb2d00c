/*
 * Checks the master preparation grade scaling (PreparationRules.scale) used for healing,
 * knockback and control effects, and that the bundled rules load.
 */
package dev.braritec.rpg.industry.mastery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class PreparationRulesTest {
    /* Grade 1 gives the base, 50 the maximum, values between interpolate and outside clamp. */
    @Test
    void gradeScaling() {
        assertNotNull(PreparationRules.get());
        assertEquals(0.1, PreparationRules.scale(1, 0.1, 0.5), 1e-9);
        assertEquals(0.5, PreparationRules.scale(50, 0.1, 0.5), 1e-9);
        assertEquals(0.1 + 0.4 * 24 / 49, PreparationRules.scale(25, 0.1, 0.5), 1e-9);
        assertEquals(0.1, PreparationRules.scale(0, 0.1, 0.5), 1e-9);
        assertEquals(0.5, PreparationRules.scale(99, 0.1, 0.5), 1e-9);
    }
}
