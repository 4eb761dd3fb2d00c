/*
 * Checks feedback eligibility time: an active survival player accumulates sampled time on the
 * coordinated tick and is told once when the required hours unlock feedback.
 */
package dev.braritec.rpg.feedback;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class FeedbackEligibilityServiceTest {
    @Test
    void activeTimeCrossingTheThresholdUnlocksFeedbackOnce() throws Exception {
        var player = TestServer.host().player();
        var before = FeedbackEligibilityAttachments.get(player);
        try {
            FeedbackEligibilityAttachments.update(player, d -> new FeedbackEligibilityData(1, FeedbackEligibilityRules.REQUIRED_ACTIVE_TICKS - 100));
            assertFalse(FeedbackEligibilityService.isEligible(player));
            Thread.sleep(5);
            player.resetLastActionTime();
            String out = TestServer.run("tick 100");
            assertTrue(out.contains("chat: feedback_ui.braritec_rpg.unlocked[20]"), out);
            assertTrue(FeedbackEligibilityService.isEligible(player));
            assertFalse(TestServer.run("tick 100").contains("feedback_ui.braritec_rpg.unlocked"));
        } finally {
            FeedbackEligibilityAttachments.update(player, d -> before);
        }
    }
}
