/*
 * Checks first-join onboarding: the joined player ends up on the roster with the starter receipt and
 * PvP protection, and the join decision order (migration, roster, receipt) and grant commit order.
 */
package dev.braritec.rpg.recipes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionAttachments;
import dev.braritec.rpg.starter.StarterKitAttachments;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class NewPlayerRecipeServiceTest {
    @Test
    void joinedPlayerWasOnboardedOnce() {
        // Relies on the host player's join during server start; no join is triggered here.
        var player = TestServer.host().player();
        assertTrue(NewPlayerRecipeState.get(TestServer.host().server()).isKnown(player.getUUID()));
        assertTrue(StarterKitAttachments.resolvesCurrentContract(player));
        assertNotNull(NewPlayerPvpProtectionAttachments.get(player));
    }

    @Test
    void decisionFollowsMigrationRosterAndReceipt() {
        // A false first flag gives WAIT_FOR_MIGRATION even with the other two true, so it is
        // checked first. With it true, a true second flag gives SKIP_KNOWN, a false second with a
        // true third gives REPAIR_ROSTER, and both false give GRANT.
        assertEquals(NewPlayerRecipeService.FirstJoinDecision.WAIT_FOR_MIGRATION, NewPlayerRecipeService.firstJoinDecision(false, true, true));
        assertEquals(NewPlayerRecipeService.FirstJoinDecision.SKIP_KNOWN, NewPlayerRecipeService.firstJoinDecision(true, true, false));
        assertEquals(NewPlayerRecipeService.FirstJoinDecision.REPAIR_ROSTER, NewPlayerRecipeService.firstJoinDecision(true, false, true));
        assertEquals(NewPlayerRecipeService.FirstJoinDecision.GRANT, NewPlayerRecipeService.firstJoinDecision(true, false, false));
    }

    @Test
    void grantCommitsInOrderOnlyForUnknownPlayers() {
        var state = NewPlayerRecipeState.get(TestServer.host().server());
        UUID known = TestServer.host().player().getUUID();
        List<String> steps = new ArrayList<>();
        // The host player is already on the roster, so onboarding returns false and none of the
        // four steps runs.
        assertFalse(NewPlayerRecipeService.applyFirstJoinOnboarding(state, known, () -> steps.add("recipes"),
                () -> steps.add("pvp"), () -> steps.add("deliver"), () -> steps.add("receipt")));
        assertTrue(steps.isEmpty());
        // A random UUID is not on the roster, so a full grant runs for it.
        UUID fresh = UUID.randomUUID();
        assertTrue(NewPlayerRecipeService.applyFirstJoinOnboarding(state, fresh, () -> steps.add("recipes"),
                () -> steps.add("pvp"), () -> steps.add("deliver"), () -> steps.add("receipt")));
        // The receipt is committed before delivery, right after recipes and PvP protection.
        assertEquals(List.of("recipes", "pvp", "receipt", "deliver"), steps);
        // The grant also adds the UUID to the server's roster, where it stays after the test.
        assertTrue(state.isKnown(fresh));
    }
}
