/*
 * Checks the season countdown and reset date shown at entry (SeasonEntryText.remaining/date):
 * units round up and the date is in UTC.
 */
package dev.braritec.rpg.industry.season;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SeasonEntryTextTest {
    /* Days, hours and minutes round up; under a minute and past the deadline have their own text. */
    @Test
    void countdown() {
        assertEquals("Reinicio en 2 días", SeasonEntryText.remaining(90_000_000L, 0L));
        assertEquals("Reinicio en 1 día", SeasonEntryText.remaining(86_400_000L, 0L));
        assertEquals("Reinicio en 2 h", SeasonEntryText.remaining(3_600_001L, 0L));
        assertEquals("Reinicio en 1 min", SeasonEntryText.remaining(60_000L, 0L));
        assertEquals("Reinicio en <1 min", SeasonEntryText.remaining(59_999L, 0L));
        assertEquals("Reiniciando…", SeasonEntryText.remaining(10L, 20L));
        assertEquals("01/01/1970 01:00 UTC", SeasonEntryText.date(3_600_000L));
    }
}
