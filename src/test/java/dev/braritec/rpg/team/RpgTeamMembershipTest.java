/*
 * Checks clan membership changes: an invited player accepts and joins the scoreboard team, the
 * pair is blocked from MMR rating as recent teammates, leadership passes on so the old owner may
 * leave, and colour and ally visibility are mirrored on the scoreboard.
 */
package dev.braritec.rpg.team;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MmrStateRepository;
import net.minecraft.world.scores.TeamColor;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.Optional;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RpgTeamMembershipTest {

    @Test
    void invitedPlayerJoinsThenLeadershipMoves() {
        var server = TestServer.host().server();
        ServerPlayer owner = TestServer.host().player();
        // The guest is built but never added to the world, and is only passed to the service
        // calls.
        ServerPlayer guest = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Invitada"), ClientInformation.createDefault());
        assertTrue(TestServer.run("/equipo crear Lobos1400").contains("chat: Equipo creado: Lobos1400"));
        // The color and visibility results are not read here; the scoreboard checks below verify
        // both.
        TestServer.run("/equipo color blue");
        TestServer.run("/equipo ver_invisibles false");
        String board = RpgTeamState.get(server).membership(owner.getUUID()).scoreboardName();
        assertEquals(Optional.of(TeamColor.BLUE), server.getScoreboard().getPlayerTeam(board).getColor());
        assertFalse(server.getScoreboard().getPlayerTeam(board).canSeeFriendlyInvisibles());
        // Accepting before any invitation exists must fail.
        assertFalse(RpgTeamService.acceptInvitation(guest, "Lobos1400").succeeded());
        assertTrue(RpgTeamService.inviteToTeam(owner, guest).succeeded());
        assertTrue(RpgTeamService.acceptInvitation(guest, "Lobos1400").succeeded());
        // Accepting puts the guest's name on the scoreboard team.
        assertTrue(server.getScoreboard().getPlayerTeam(board).getPlayers().contains("Invitada"));
        assertTrue(MmrStateRepository.state(server).recentlyTeamed(owner.getUUID(), guest.getUUID(), System.currentTimeMillis()));
        // After leadership moves to the guest, the host is no longer the owner and so may leave
        // with /equipo salir.
        assertTrue(RpgTeamService.transferLeadership(owner, guest.getUUID()).succeeded());
        assertTrue(TestServer.run("/equipo salir").contains("chat: Abandonaste el equipo"));
        assertNull(RpgTeamState.get(server).membership(owner.getUUID()));
        // The guest, now the owner, dissolves the team, and the scoreboard team is removed with
        // it.
        assertTrue(RpgTeamService.dissolveTeam(guest).succeeded());
        assertNull(server.getScoreboard().getPlayerTeam(board));
    }
}
