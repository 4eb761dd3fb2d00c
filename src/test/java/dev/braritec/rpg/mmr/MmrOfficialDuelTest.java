/*
 * Checks official duel results: the winner takes rating from the loser at once, while a duel of
 * a player with themself or with a player in Creative is refused and changes nothing.
 */
package dev.braritec.rpg.mmr;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MmrOfficialDuelTest {

    @Test
    void duelMovesRatingOnlyBetweenRatedPlayers() {
        var server = TestServer.host().server();
        ServerPlayer winner = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Campeona1400"), ClientInformation.createDefault());
        ServerPlayer loser = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Retador1400"), ClientInformation.createDefault());
        winner.setPos(1460, 70, 3460);
        loser.setPos(1461, 70, 3460);
        MmrWorldState state = MmrStateRepository.state(server);
        int winnerBefore = state.getOrCreateProfile(winner.getUUID(), "Campeona1400").rating();
        int loserBefore = state.getOrCreateProfile(loser.getUUID(), "Retador1400").rating();
        assertFalse(MmrService.resolveOfficialDuel(winner, winner));
        // Switching to Creative marks the player as unrated for good, so the Creative duel uses a third player.
        ServerPlayer creative = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Creativo1400"), ClientInformation.createDefault());
        creative.setPos(1461, 70, 3461);
        creative.setGameMode(GameType.CREATIVE);
        assertFalse(MmrService.resolveOfficialDuel(winner, creative));
        assertEquals(winnerBefore, state.profile(winner.getUUID()).rating());
        assertTrue(MmrService.resolveOfficialDuel(winner, loser));
        int gain = state.profile(winner.getUUID()).rating() - winnerBefore;
        assertTrue(gain > 0);
        assertEquals(loserBefore - gain, state.profile(loser.getUUID()).rating());
        TestServer.run("tick 0");
    }
}
