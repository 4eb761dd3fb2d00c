/*
 * Checks the weather and moon detector readings (SkyDetectors.reading/modes/sensor): rain modes,
 * storm output, lunar phase matching and phase level, and silence when not exposed to the sky.
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SkyDetectorsTest {
    /* Rain: mode 0 rain, 1 snow, 2 either, 3 clear; storm needs thunder; sheltered reads 0. */
    @Test
    void weatherReadings() {
        assertEquals(15, SkyDetectors.reading("rain_detector", 0, true, true, false, false, false, 0));
        assertEquals(0, SkyDetectors.reading("rain_detector", 1, true, true, false, false, false, 0));
        assertEquals(15, SkyDetectors.reading("rain_detector", 2, true, false, true, false, false, 0));
        assertEquals(15, SkyDetectors.reading("rain_detector", -1, true, false, false, false, false, 0));
        assertEquals(0, SkyDetectors.reading("rain_detector", 0, false, true, false, false, false, 0));
        assertEquals(15, SkyDetectors.reading("storm_detector", 0, true, true, false, true, false, 0));
        assertEquals(0, SkyDetectors.reading("storm_detector", 0, true, true, false, false, false, 0));
        assertTrue(SkyDetectors.sensor("storm_detector"));
        assertFalse(SkyDetectors.sensor("battery_basic"));
        assertEquals(4, SkyDetectors.modes("rain_detector"));
    }

    /* Lunar: a clear night matches the phase (15) or gives phase + 1 in mode 8; day or rain gives 0. */
    @Test
    void lunarReadings() {
        assertEquals(15, SkyDetectors.reading("lunar_detector", 3, true, false, false, false, true, 3));
        assertEquals(0, SkyDetectors.reading("lunar_detector", 2, true, false, false, false, true, 3));
        assertEquals(4, SkyDetectors.reading("lunar_detector", 8, true, false, false, false, true, 11));
        assertEquals(0, SkyDetectors.reading("lunar_detector", 3, true, false, false, false, false, 3));
        assertEquals(0, SkyDetectors.reading("lunar_detector", 3, true, true, false, false, true, 3));
        assertEquals(9, SkyDetectors.modes("lunar_detector"));
    }
}
