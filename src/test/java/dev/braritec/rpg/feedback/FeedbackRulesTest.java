/*
 * Checks the feedback rules: submitted text is normalized and length-checked, balance answers must
 * match the kind, and only active, non-AFK survival or adventure time counts toward eligibility.
 */
package dev.braritec.rpg.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class FeedbackRulesTest {
    @Test
    void messagesAreNormalizedCheckedAndMatchedToTheirKind() {
        assertEquals("hola\nmundo", OfficialFeedbackPolicy.normalize("  hola\r\n\u0007mundo  "));
        assertEquals(PlayerSubmissionResult.TOO_SHORT, OfficialFeedbackPolicy.validate("corto"));
        assertEquals(PlayerSubmissionResult.TOO_LONG, OfficialFeedbackPolicy.validate("x".repeat(1201)));
        assertEquals(1201, OfficialFeedbackPolicy.normalize("y".repeat(5000)).length());
        String text = "mensaje suficiente";
        assertEquals(PlayerSubmissionResult.INVALID_BALANCE, OfficialFeedbackPolicy.validate(PlayerSubmissionKind.BALANCE, text, BalanceFeedbackAnswers.NONE));
        assertEquals(PlayerSubmissionResult.ACCEPTED, OfficialFeedbackPolicy.validate(PlayerSubmissionKind.BALANCE, text, BalanceFeedbackAnswers.balancedDefaults()));
        assertEquals(PlayerSubmissionResult.INVALID_BALANCE, OfficialFeedbackPolicy.validate(PlayerSubmissionKind.BUG_REPORT, text, BalanceFeedbackAnswers.balancedDefaults()));
        assertEquals(PlayerSubmissionResult.ACCEPTED, OfficialFeedbackPolicy.validate(PlayerSubmissionKind.BUG_REPORT, text, BalanceFeedbackAnswers.NONE));
    }

    @Test
    void onlyActiveSurvivalTimeCountsTowardEligibility() {
        assertTrue(FeedbackEligibilityRules.countsSlice(GameType.ADVENTURE, true, true, 200_000L, 80_000L));
        assertFalse(FeedbackEligibilityRules.countsSlice(GameType.SURVIVAL, true, true, 200_001L, 80_000L));
        assertFalse(FeedbackEligibilityRules.countsSlice(GameType.CREATIVE, true, true, 100L, 100L));
        assertFalse(FeedbackEligibilityRules.countsSlice(GameType.SURVIVAL, true, true, 100L, 200L));
        assertFalse(FeedbackEligibilityRules.requiresExperiencedPlayer(PlayerSubmissionKind.BUG_REPORT));
    }
}
