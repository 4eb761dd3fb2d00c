/*
 * Checks removing people from a clan: the owner kicks a member off the team and its scoreboard
 * team (the pair stays blocked from rating each other), a member cannot kick the owner, and a
 * cancelled invitation can no longer be accepted.
 */
package dev.braritec.rpg.team;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MmrStateRepository;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RpgTeamKickTest {

    @Test
    void ownerKicksMembersAndCancelsInvitations() {
        var server = TestServer.host().server();
        ServerPlayer owner = TestServer.host().player();
        // Both extra players are built but never added to the world, and are only passed to the
        // service calls.
        ServerPlayer member = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Expulsado1400"), ClientInformation.createDefault());
        ServerPlayer invited = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Dudosa1400"), ClientInformation.createDefault());
        // The host player creates the team through the command and so becomes its owner.
        assertTrue(TestServer.run("/equipo crear Zorros1400").contains("chat: Equipo creado: Zorros1400"));
        try {
            // The scoreboard team name is read while the owner is a member, to check the member's
            // removal afterwards.
            String board = RpgTeamState.get(server).membership(owner.getUUID()).scoreboardName();
            assertTrue(RpgTeamService.inviteToTeam(owner, member).succeeded());
            assertTrue(RpgTeamService.acceptInvitation(member, "Zorros1400").succeeded());
            // A member trying to kick the owner must fail, and only then does the owner kick the
            // member.
            assertFalse(RpgTeamService.kickMember(member, owner.getUUID()).succeeded());
            assertTrue(RpgTeamService.kickMember(owner, member.getUUID()).succeeded());
            assertNull(RpgTeamState.get(server).membership(member.getUUID()));
            // The scoreboard team still exists because the owner remains, but the kicked name must
            // be gone from it.
            assertFalse(server.getScoreboard().getPlayerTeam(board).getPlayers().contains("Expulsado1400"));
            // The pair still counts as recently teamed at the current time, even after the kick.
            assertTrue(MmrStateRepository.state(server).recentlyTeamed(owner.getUUID(), member.getUUID(), System.currentTimeMillis()));
            assertTrue(RpgTeamService.inviteToTeam(owner, invited).succeeded());
            // After the invitation is cancelled, accepting it must fail.
            assertTrue(RpgTeamService.cancelInvitation(owner, invited.getUUID()).succeeded());
            assertFalse(RpgTeamService.acceptInvitation(invited, "Zorros1400").succeeded());
        } finally {
            // Dissolving in finally leaves the host outside any team for later tests.
            TestServer.run("/equipo disolver confirmar");
        }
    }
}
