/*
 * Checks the overflow rewards the progression tick rolls once per ten levels past 1000: the ranks
 * are counted as processed, the won items are handed over, and a later tick rolls nothing new.
 */
package dev.braritec.rpg.progression;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Resets the host player's progression and overflow data, sets a level past 1000, and checks what
 * one tick rolls.
 */
class OverflowRewardTickTest {
    @Test
    void progressionTickRollsOverflowRewardsAndGivesTheItems() {
        var player = TestServer.host().player();
        // The existing attachments and level are kept so the finally block can put them back.
        var progression = PlayerProgressionAttachments.getOrCreate(player);
        var overflow = OverflowRewardAttachments.getOrCreate(player);
        int level = player.experienceLevel;
        try {
            // The inventory is emptied and both attachments reset so that item counts reflect only
            // this tick's awards.
            player.getInventory().clearContent();
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, PlayerProgressionData.initial());
            player.setAttached(OverflowRewardAttachments.OVERFLOW_REWARDS, OverflowRewardData.initial());
            // Level 1057 is 57 past 1000, which holds five full tens, so five ranks are expected.
            player.experienceLevel = 1_057;
            TestServer.run("tick 1");
            OverflowRewardData rolled = OverflowRewardAttachments.get(player);
            assertEquals(5, rolled.processedRanks());
            // Each reward type's award count must equal how many of its item the player now holds.
            for (OverflowRewardType type : OverflowRewardType.values()) {
                assertEquals(rolled.awards(type), player.getInventory().countItem(type.item()), type.name());
            }
            // A second tick at the same level must leave the overflow data unchanged.
            TestServer.run("tick 1");
            assertEquals(rolled, OverflowRewardAttachments.get(player));
        } finally {
            // Restores the level and both attachments, empties the inventory, then runs a
            // zero-tick step.
            player.experienceLevel = level;
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, progression);
            player.setAttached(OverflowRewardAttachments.OVERFLOW_REWARDS, overflow);
            player.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }
}
