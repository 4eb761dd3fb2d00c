/*
 * Checks account rewards on the joined player's identity: listed rewards are recorded once and
 * reported as earned, unknown reward ids are ignored, and the reward check grants nothing for a
 * player without the qualifying progress.
 */
package dev.braritec.rpg.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class AccountRewardsTest {
    @Test
    void listedRewardsAreRecordedOnceAndUnknownOnesIgnored() {
        var player = TestServer.host().player();
        var state = AccountState.get(TestServer.host().server());
        var id = AccountRuntime.identity(player.getUUID());
        var profile = state.profile(id);
        var saved = profile.has("rewards") ? profile.get("rewards").deepCopy() : null;
        try {
            profile.remove("rewards");
            AccountRewards.check(player);
            assertEquals(0, state.rewards(id).size());
            AccountRuntime.reward(player, "reward_archive_pin");
            AccountRuntime.reward(player, "reward_archive_pin");
            AccountRuntime.reward(player, "reward_bogus");
            assertEquals(1, state.rewards(id).size());
            assertTrue(AccountRuntime.earned(player.getUUID(), "reward_archive_pin"));
            assertTrue(AccountRuntime.rewardOwned(player.getUUID(), "reward_archive_pin"));
            assertFalse(AccountRuntime.earned(player.getUUID(), "reward_bogus"));
        } finally {
            profile.remove("rewards");
            if (saved != null) profile.add("rewards", saved);
        }
    }
}
