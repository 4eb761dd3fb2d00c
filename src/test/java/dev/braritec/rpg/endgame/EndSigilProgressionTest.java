/*
 * Checks the End structure rewards past the first sigil: the three sanctuary sigils make an
 * awakened player ATTUNED, which alone opens the convergence; completing it gives the Voidward
 * Charm once and makes the player MASTERED. Other structures are not End rewards.
 */
package dev.braritec.rpg.endgame;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the whole chain with a fresh ServerPlayer in the overworld, so its progression starts
 * unawakened.
 */
class EndSigilProgressionTest {

    @Test
    void threeSigilsAttuneAndTheConvergenceMasters() {
        var server = TestServer.host().server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Peregrina1400"), ClientInformation.createDefault());
        player.setPos(1530, 70, 3530);
        String convergence = EndgameService.CONVERGENCE_STRUCTURE;
        EndgameService.runtime().awaken(player, true);
        // Being awakened alone does not open the convergence.
        assertFalse(EndgameService.canParticipate(player, convergence));
        // A stronghold is not an End reward, so rewardChallenge returns false.
        assertFalse(EndgameService.rewardChallenge(player, "minecraft:stronghold"));
        // Each of the three sanctuary rewards is accepted.
        for (String site : new String[]{"braritec_rpg:end_chorus_sanctum", "braritec_rpg:end_resonance_vault", "braritec_rpg:end_obsidian_watch"})
            assertTrue(EndgameService.rewardChallenge(player, site));
        assertEquals(EndProgressionStage.ATTUNED, EndProgressionAttachments.get(player).stage());
        // One Resonance Sigil is expected after the three sanctuary rewards, not one per
        // sanctuary.
        assertEquals(1, player.getInventory().countItem(EndgameItems.RESONANCE_SIGIL));
        assertTrue(EndgameService.canParticipate(player, convergence));
        assertTrue(EndgameService.rewardChallenge(player, convergence));
        assertEquals(EndProgressionStage.MASTERED, EndProgressionAttachments.get(player).stage());
        assertEquals(1, player.getInventory().countItem(EndgameItems.VOIDWARD_CHARM));
        // A MASTERED player is no longer admitted to the convergence.
        assertFalse(EndgameService.canParticipate(player, convergence));
        // A repeated convergence reward still returns true, but the count below shows no second
        // charm.
        assertTrue(EndgameService.rewardChallenge(player, convergence));
        assertEquals(1, player.getInventory().countItem(EndgameItems.VOIDWARD_CHARM));
        TestServer.run("tick 0");
    }
}
