/*
 * Checks the MMR rating rules: Elo deltas and their validation, the repeat-pair anti-farm factor,
 * assist eligibility and the top-MMR display schedule.
 */
package dev.braritec.rpg.mmr;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pins the rating rules with fixed inputs and no server: Elo deltas and their argument checks, the
 * factor that shrinks rewards for a repeated pair, who counts as an assist, and when the top-MMR
 * display is shown.
 */
class MmrRatingRulesTest {

    @Test
    void eloDeltasFollowExpectedScoreAndRejectBadFactors() {
        // The favourite at 1600 beating the player at 1400 earns 8 at a full factor, and a factor
        // of 0.0 turns the same win into 0.
        assertEquals(8, EloCalculator.pvpWinnerDelta(1600, 1400, 1.0));
        assertEquals(0, EloCalculator.pvpWinnerDelta(1600, 1400, 0.0));
        assertEquals(8, EloCalculator.mobLoss(1400, 1600));
        // A gap as wide as 0 against 5000 still costs 1, not 0.
        assertEquals(1, EloCalculator.mobLoss(0, 5000));
        // Adding to Integer.MAX_VALUE stays at the maximum instead of wrapping to a negative
        // rating.
        assertEquals(Integer.MAX_VALUE, EloCalculator.addClamped(Integer.MAX_VALUE, 5));
        // A factor above 1.0 is refused rather than scaling the delta up.
        assertThrows(IllegalArgumentException.class, () -> EloCalculator.pvpWinnerDelta(1, 1, 1.5));
    }

    @Test
    void repeatedPairsEarnLess() {
        // Pins the factor at 1.0 for 0 repeats, 0.5 for 2 and 0.0 for 9, and a negative count
        // throws.
        assertEquals(1.0, MmrRules.repeatFactor(0));
        assertEquals(0.5, MmrRules.repeatFactor(2));
        assertEquals(0.0, MmrRules.repeatFactor(9));
        assertThrows(IllegalArgumentException.class, () -> MmrRules.repeatFactor(-1));
    }

    @Test
    void assistsNeedDamageShareAndRecentHits() {
        UUID winner = new UUID(0, 1), a = new UUID(0, 2), b = new UUID(0, 3), old = new UUID(0, 4);
        long now = 100_000L;
        List<MmrDamageContribution> hits = List.of(new MmrDamageContribution(winner, "w", 20, now),
                new MmrDamageContribution(a, "a", 6, now), new MmrDamageContribution(b, "b", 4, now),
                new MmrDamageContribution(old, "o", 30, now - 20_000L));
        // Only a qualifies: the winner is never its own assist, old is dropped though it dealt 30
        // because its hit is 20_000 behind now, and b is dropped with 4 damage against a's 6.
        assertEquals(List.of(a), MmrAssistPolicy.eligibleAssists(hits, winner, now));
    }

    @Test
    void topDisplayShowsOnlyAtTheStartOfLaterIntervals() {
        // 100 lies in the first interval and stays hidden, while 12_000 and 13_199 fall inside a
        // shown window and 13_200 is just past its end.
        assertFalse(MmrTopDisplaySchedule.isVisible(100));
        assertTrue(MmrTopDisplaySchedule.isVisible(12_000));
        assertTrue(MmrTopDisplaySchedule.isVisible(13_199));
        assertFalse(MmrTopDisplaySchedule.isVisible(13_200));
    }
}
