/*
 * Checks the /equipo clan commands: a created team is mirrored on the scoreboard with its rules,
 * the owner cannot leave, bad names and colours are refused, and dissolving removes the team.
 */
package dev.braritec.rpg.team;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RpgTeamServiceTest {

    @Test
    void createdTeamIsMirroredOnTheScoreboardThenDissolved() {
        var server = TestServer.host().server();
        assertTrue(TestServer.run("/equipo crear Halcones").contains("chat: Equipo creado: Halcones"));
        // The host player, whose name is Tester, owns the new team, and its scoreboard name is
        // read from that membership.
        String board = RpgTeamState.get(server).membership(TestServer.host().player().getUUID()).scoreboardName();
        TestServer.run("/equipo fuego_amigo false");
        var vanilla = server.getScoreboard().getPlayerTeam(board);
        // Turning friendly fire off through the command is mirrored on the scoreboard team.
        assertFalse(vanilla.isAllowFriendlyFire());
        assertTrue(vanilla.getPlayers().contains("Tester"));
        assertTrue(TestServer.run("/equipo disolver confirmar").contains("chat: Equipo disuelto"));
        assertNull(server.getScoreboard().getPlayerTeam(board));
    }

    @Test
    void invalidRequestsAreRefused() {
        // The name X is refused.
        assertTrue(TestServer.run("/equipo crear X").contains("/equipo: INVALID_NAME"));
        // The host is not yet in any team at this point, so leaving gives NOT_MEMBER.
        assertTrue(TestServer.run("/equipo salir").contains("/equipo: NOT_MEMBER"));
        TestServer.run("/equipo crear Cuervos");
        // The creator is the owner and must dissolve the team instead of leaving it.
        assertTrue(TestServer.run("/equipo salir").contains("/equipo: OWNER_MUST_DISSOLVE"));
        assertTrue(TestServer.run("/equipo color morado_raro").contains("/equipo: INVALID_COLOR"));
        // A second create while already in a team gives ALREADY_MEMBER.
        assertTrue(TestServer.run("/equipo crear Otros").contains("/equipo: ALREADY_MEMBER"));
        // Dissolving leaves the host outside any team for later tests.
        TestServer.run("/equipo disolver confirmar");
    }
}
