/*
 * Checks /temporada (season, day, length and days left from the overworld game time) and the
 * season rules it rests on: year wrap, crop growth percent and the crop random-tick gate.
 */
package dev.braritec.rpg.season;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class SeasonServiceTest {
    /**
     * Runs the command and keeps only chat lines, with their 6-character "chat: " prefix removed,
     * joined by newlines.
     */
    private static String told(String command) {
        return TestServer.run(command).lines().filter(line -> line.startsWith("chat: "))
                .map(line -> line.substring(6)).collect(Collectors.joining("\n"));
    }

    @Test
    void temporadaReportsSeasonDayAndDaysLeftFromGameTime() throws Exception {
        var level = TestServer.host().server().overworld();
        long saved = level.getGameTime();
        try {
            // 29 whole days plus 100 ticks: the first 24-day season passes, and 5 days into summer
            // gives day 6 of 24, with 19 days left.
            level.setGameTime(24L * 24_000L + 5L * 24_000L + 100L);
            String answer = told("/temporada");
            assertTrue(answer.startsWith("command.braritec_rpg.season.status[season.braritec_rpg.summer, 6, 24, 19, "), answer);
        } finally {
            // Restores the saved game time so that other tests see the overworld clock unchanged.
            level.setGameTime(saved);
        }
    }

    @Test
    void snapshotWrapsTheYearAndRejectsBadLengths() {
        // With 2-day seasons, 100000 ticks is day 4, which is season index 2 (autumn), and time -1
        // wraps to the last day of the year (winter).
        assertEquals(Season.AUTUMN, SeasonRules.snapshot(100_000L, 2).season());
        assertEquals(Season.WINTER, SeasonRules.snapshot(-1L, 2).season());
        // 2 × 24000 - 1 is the last tick of day 1, the final day of a 2-day season, so 1 day
        // remains and the current day counts.
        assertEquals(1, SeasonRules.snapshot(2L * 24_000L - 1L, 2).daysRemaining());
        assertThrows(IllegalArgumentException.class, () -> SeasonRules.snapshot(0L, 0));
    }

    @Test
    void cropGrowthFollowsSeasonExceptInExtremeBiomes() {
        // Winter at biome temperature 0.8 gives 60, the winter figure passed in, while at 2.0 the
        // biome counts as extreme and growth stays at 100.
        assertEquals(60, SeasonRules.cropGrowthPercent(Season.WINTER, 0.8F, 110, 90, 60));
        assertEquals(100, SeasonRules.cropGrowthPercent(Season.WINTER, 2.0F, 110, 90, 60));
        // A random tick is allowed when the roll is below the percent (59 < 60) and refused when
        // equal; a roll of 100 is refused as out of range.
        assertTrue(SeasonRules.permitsCropRandomTick(60, 59));
        assertFalse(SeasonRules.permitsCropRandomTick(60, 60));
        assertThrows(IllegalArgumentException.class, () -> SeasonRules.permitsCropRandomTick(60, 100));
    }
}
