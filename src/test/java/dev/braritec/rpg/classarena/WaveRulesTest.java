/*
 * Checks the wave-defense tables behind /oleadas: difficulty ids, level unlocking, enemy counts and
 * health scaling per entrant, the final-wave boss, and when a daily reservation frees up.
 */
package dev.braritec.rpg.classarena;

import org.junit.jupiter.api.Test;

import static dev.braritec.rpg.classarena.WaveRules.Difficulty.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WaveRulesTest {
    @Test
    void difficultiesUnlockAndScaleWithEntrants() {
        // find accepts the Spanish id as well as the numeric level; "11" matches no difficulty and
        // returns null rather than throwing.
        assertEquals(HARD, WaveRules.find("dificil"));
        assertEquals(TEN, WaveRules.find("10"));
        assertNull(WaveRules.find("11"));
        // The examples give 0 to 1 and 10 to 10, and any input above 10 is rejected with
        // IllegalArgumentException.
        assertEquals(1, WaveRules.unlocked(0));
        assertEquals(10, WaveRules.unlocked(10));
        assertThrows(IllegalArgumentException.class, () -> WaveRules.unlocked(11));
        // HARD with the arguments 4 and 3 yields 11 enemies.
        assertEquals(11, HARD.enemies(4, 3));
        // A first argument of 6 and a second argument of 5 both fall outside the accepted ranges
        // and throw.
        assertThrows(IllegalArgumentException.class, () -> EASY.enemies(6, 1));
        assertThrows(IllegalArgumentException.class, () -> EASY.enemies(1, 5));
        // HARD scales health to 2.025 for an argument of 2, compared within 1e-9 because it is a
        // double.
        assertEquals(2.025, HARD.healthScale(2), 1e-9);
        assertEquals("vindicator", HARD.species(9, 0));
        assertEquals("husk", EASY.species(5, 0));
    }

    @Test
    void reservationsFreeOnRefundOrNextDayButNotWhileActive() {
        // On the same day (10, 10) only a REFUNDED reservation is free; on the next day EXPIRED
        // frees it but ACTIVE does not; the true flag blocks even a refund.
        assertTrue(WaveRules.available(10, 10, "REFUNDED", false));
        assertFalse(WaveRules.available(10, 10, "EXPIRED", false));
        assertTrue(WaveRules.available(11, 10, "EXPIRED", false));
        assertFalse(WaveRules.available(11, 10, "ACTIVE", false));
        assertFalse(WaveRules.available(11, 10, "REFUNDED", true));
        // Days split at 86,400,000 ms (24 hours), so the last millisecond of one day and the first
        // of the next differ by one day.
        assertEquals(WaveRules.day(86_399_999L) + 1, WaveRules.day(86_400_000L));
    }
}
