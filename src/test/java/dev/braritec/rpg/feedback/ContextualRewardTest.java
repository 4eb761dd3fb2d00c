/*
 * Checks that contextual rewards go to chat on every call, without the per-reason cooldown that
 * limits denials and hints on the action bar.
 */
package dev.braritec.rpg.feedback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class ContextualRewardTest {
    @Test
    void rewardsReachChatEveryTime() {
        var player = TestServer.host().player();
        TestServer.run("tick 0");
        ContextualFeedbackService.reward(player, "h7.reward.key", 3);
        ContextualFeedbackService.reward(player, "h7.reward.key", 3);
        String out = TestServer.run("tick 1");
        assertEquals(2, out.split("chat: h7.reward.key\\[3\\]", -1).length - 1, out);
    }
}
