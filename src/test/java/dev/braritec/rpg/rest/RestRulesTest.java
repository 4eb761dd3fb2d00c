/*
 * Checks the rest rules used by the night-skip gate and the rest and camp tick: skip point on the
 * day clock, energy restored by percent, and rest quality from bed and shelter.
 */
package dev.braritec.rpg.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RestRulesTest {
    @Test
    void nightAdvancesOnlyFromTheSkipPointOfEachDay() {
        assertFalse(RestRules.canAdvanceNight(24_000L + 12_999L, 13_000));
        assertTrue(RestRules.canAdvanceNight(24_000L + 13_000L, 13_000));
        assertTrue(RestRules.canAdvanceNight(-1_000L, 13_000));
        assertThrows(IllegalArgumentException.class, () -> RestRules.canAdvanceNight(0L, 24_000));
    }

    @Test
    void restoredEnergyRoundsUpAndCapsAtMaximum() {
        assertEquals(30, RestRules.restoredEnergy(25, 30, 25));
        assertEquals(11, RestRules.restoredEnergy(10, 100, 1));
        assertThrows(IllegalArgumentException.class, () -> RestRules.restoredEnergy(31, 30, 10));
        assertThrows(IllegalArgumentException.class, () -> RestRules.restoredEnergy(0, 30, 101));
    }

    @Test
    void qualityComesFromBedAndShelter() {
        assertEquals(RestRules.RestQuality.SHELTERED_BED, RestRules.quality(true, true));
        assertEquals(RestRules.RestQuality.EXPOSED_BED, RestRules.quality(true, false));
        assertEquals(RestRules.RestQuality.SHELTERED_CAMP, RestRules.quality(false, true));
        assertEquals(RestRules.RestQuality.EXPOSED_CAMP, RestRules.quality(false, false));
    }
}
