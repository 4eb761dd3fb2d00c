/*
 * Checks the admin /forestlobby status command of the lobby progress annex on a server where the
 * annex was never prepared.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ProgressLobbyCommandsTest {
    @Test
    void statusReportsUnknownLayoutBeforePreparation() {
        assertTrue(TestServer.run("/forestlobby").contains("progress_lobby.braritec_rpg.state.unknown"));
    }
}
