/*
 * Checks the help milestone API and the progressive help loop: a recorded milestone is kept once,
 * and a discovered topic is later announced to the player and marked introduced.
 */
package dev.braritec.rpg.help;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import org.junit.jupiter.api.Test;

/**
 * Runs inside IndustryAdmission.at for a fixed column, updating the shared player's help
 * attachment and then polling the help loop by running the server 100 ticks at a time. The saved
 * data is written back in finally.
 */
class HelpAnnouncementTest {
    @Test
    void discoveredTopicIsAnnouncedOnTheHelpLoop() {
        var player = TestServer.host().player();
        var before = ProgressiveHelpAttachments.get(player);
        IndustryAdmission.at(1070, 3070, () -> {
          try {
            // Starting from initial data with only SURVIVAL unlocked leaves ALCHEMY as the single
            // topic waiting to be announced.
            ProgressiveHelpAttachments.update(player, ignored -> ProgressiveHelpData.initial().unlock(HelpTopic.SURVIVAL, true));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.COMPANION_INTERACTION);
            assertTrue(ProgressiveHelpAttachments.get(player).hasMilestone(HelpMilestone.COMPANION_INTERACTION));
            // discover only queues the topic, so right after it ALCHEMY is not yet introduced.
            ProgressiveHelpService.discover(player, HelpTopic.ALCHEMY);
            assertFalse(ProgressiveHelpAttachments.get(player).wasIntroduced(HelpTopic.ALCHEMY));
            StringBuilder out = new StringBuilder();
            // Runs up to 60 rounds of 100 ticks and stops as soon as ALCHEMY is introduced; output
            // from every round is kept, so the announcement line is found whichever round printed
            // it.
            for (int i = 0; i < 60 && !ProgressiveHelpAttachments.get(player).wasIntroduced(HelpTopic.ALCHEMY); i++)
                out.append(TestServer.run("tick 100"));
            assertTrue(ProgressiveHelpAttachments.get(player).wasIntroduced(HelpTopic.ALCHEMY));
            assertTrue(out.toString().contains("help.braritec_rpg.unlocked[help.braritec_rpg."), out.toString());
          } finally {
            ProgressiveHelpAttachments.update(player, ignored -> before);
          }
        });
    }
}
