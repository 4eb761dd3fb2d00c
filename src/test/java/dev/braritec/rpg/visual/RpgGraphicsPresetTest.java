/*
 * Checks the graphics presets: each fixed lighting profile is detected back, unknown settings are
 * custom, the cycle skips custom, and custom has no fixed lighting.
 */
package dev.braritec.rpg.visual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RpgGraphicsPresetTest {
    @Test
    void presetsAreDetectedAndCycleWithoutCustom() {
        for (RpgGraphicsPreset preset : RpgGraphicsPreset.values()) {
            if (preset != RpgGraphicsPreset.CUSTOM) assertEquals(preset, RpgGraphicsPreset.detect(preset.lighting()));
        }
        assertEquals(RpgGraphicsPreset.CUSTOM, RpgGraphicsPreset.detect(null));
        assertEquals(RpgGraphicsPreset.PERFORMANCE, RpgGraphicsPreset.STREAMING.next());
        assertEquals(RpgGraphicsPreset.BALANCED, RpgGraphicsPreset.CUSTOM.next());
        assertThrows(IllegalStateException.class, RpgGraphicsPreset.CUSTOM::lighting);
    }
}
