/*
 * Checks the balance campaign telemetry counters fed by other systems (empty rewards and incomplete
 * feedback refused), the play-time stages and the difficulty rules for raids and wood breaching.
 */
package dev.braritec.rpg.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.feedback.BalanceFeedbackAnswers;
import net.minecraft.world.Difficulty;
import org.junit.jupiter.api.Test;

/**
 * Three independent tests. The first checks counter deltas on the shared server, so events left by
 * other tests do not matter. The second traces stage thresholds under the default telemetry
 * config. The third pins the pure difficulty rules with literal arguments.
 */
class BalanceCampaignServiceTest {
    @Test
    void recordedEventsBumpTheCampaignCounters() {
        var player = TestServer.host().player();
        var server = TestServer.host().server();
        // The snapshot is taken before recording so each counter is checked by its increase, not
        // its absolute value.
        var before = BalanceCampaignService.summary(server);
        BalanceCampaignService.recordFood(player);
        BalanceCampaignService.recordDrink(player, "agua");
        // A reward of 0 is not counted; only the following call with 3 raises the reward counter
        // by one.
        BalanceCampaignService.recordReward(player, "cofre", 0);
        BalanceCampaignService.recordReward(player, "cofre", 3);
        var after = BalanceCampaignService.summary(server);
        assertEquals(before.foods() + 1, after.foods());
        assertEquals(before.drinks() + 1, after.drinks());
        assertEquals(before.rewards() + 1, after.rewards());
        assertTrue(after.localDirectory().contains(BalanceCampaignService.DIRECTORY_NAME), after.localDirectory());
        // Feedback with no answers is refused by throwing, not silently ignored.
        assertThrows(IllegalArgumentException.class, () -> BalanceCampaignService.recordHumanFeedback(player, BalanceFeedbackAnswers.NONE));
    }

    @Test
    void playTimeStagesUseWholeHours() {
        var config = RpgServerConfig.BalanceTelemetry.defaults();
        // 72,000 ticks is one hour at 20 ticks a second, so one tick short of 8 hours is still
        // EARLY, and exactly 8 hours is MID.
        assertEquals(BalanceCampaignStage.EARLY, BalanceCampaignStage.fromPlayTicks(8 * 72_000L - 1, config));
        assertEquals(BalanceCampaignStage.MID, BalanceCampaignStage.fromPlayTicks(8 * 72_000L, config));
        assertEquals(BalanceCampaignStage.END, BalanceCampaignStage.fromPlayTicks(40 * 72_000L, config));
    }

    @Test
    void raidAndWoodBreachRulesFollowDifficulty() {
        // Arguments (3, 3) add the evoker, while (5, 3) do not.
        assertTrue(DifficultyBalanceRules.addsEasyFinalWaveEvoker(3, 3));
        assertFalse(DifficultyBalanceRules.addsEasyFinalWaveEvoker(5, 3));
        assertFalse(DifficultyBalanceRules.canArmHomeRaid(Difficulty.PEACEFUL, false, true, false, true, true, false));
        assertTrue(DifficultyBalanceRules.canArmHomeRaid(Difficulty.EASY, false, true, false, true, true, false));
        // The same flags as the EASY case, but with the third flag set, refuse arming even on
        // HARD.
        assertFalse(DifficultyBalanceRules.canArmHomeRaid(Difficulty.HARD, false, true, true, true, true, false));
        // On peaceful the break time is Integer.MAX_VALUE, so no breach timer reaches it in
        // practice.
        assertEquals(Integer.MAX_VALUE, DifficultyBalanceRules.vindicatorWoodBreakTicks(Difficulty.PEACEFUL));
        assertEquals(40, DifficultyBalanceRules.vindicatorWoodBreakTicks(Difficulty.HARD));
        assertFalse(DifficultyBalanceRules.canVindicatorBreachWood(true, true, true, true, true, true));
    }
}
