/*
 * Checks the feedback services on the joined player: submissions are refused outside the official
 * mode, and contextual notices reach the action bar once per reason within the cooldown.
 */
package dev.braritec.rpg.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/**
 * Both tests call the services directly on the shared joined player. Sent messages are checked in
 * the text the test host prints while running the next tick.
 */
class FeedbackServicesTest {
    @Test
    void submissionsAreRefusedOutsideOfficialMode() {
        // A valid bug report is still refused with OFFICIAL_ONLY, because the test server is not
        // running in official mode.
        assertEquals(PlayerSubmissionResult.OFFICIAL_ONLY, OfficialFeedbackService.submit(TestServer.host().player(),
                PlayerSubmissionKind.BUG_REPORT, "un fallo reproducible", false, BalanceFeedbackAnswers.NONE));
    }

    @Test
    void deniedNoticeIsSentOncePerReasonWithinCooldown() {
        var player = TestServer.host().player();
        // A random suffix gives a reason that no earlier test has used, so its cooldown starts
        // empty.
        String reason = "h1_test_" + UUID.randomUUID();
        assertTrue(ContextualFeedbackService.denied(player, reason, "h1.denied.key"));
        assertFalse(ContextualFeedbackService.denied(player, reason, "h1.denied.key"));
        // A hint with the same reason is still sent, so the denial just recorded does not block
        // it.
        assertTrue(ContextualFeedbackService.hint(player, reason, 3000, "h1.hint.key"));
        assertTrue(TestServer.run("tick 1").contains("actionbar: h1.denied.key"));
        // A blank reason is rejected with IllegalArgumentException before anything is sent.
        assertThrows(IllegalArgumentException.class, () -> ContextualFeedbackService.overlay(player, " ", 10, net.minecraft.network.chat.Component.empty()));
    }
}
