/*
 * Checks the training course and context tutorial commands on a server without the official
 * lobby: admission is refused and course subcommands ask to enter first, while the orientation
 * (context guidance), which needs no lobby, still hands an admitted player its document.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TutorialServiceTest {

    @Test
    void tutorialIsUnavailableWithoutTheOfficialLobby() {
        assertTrue(TestServer.run("/tutorial").contains("chat: academy.braritec_rpg.ui.unavailable"));
        assertTrue(TestServer.run("/tutorial practicas").contains("chat: academy.braritec_rpg.ui.unavailable"));
        assertTrue(TestServer.run("/tutorial ayuda").contains("chat: academy.braritec_rpg.ui.enter_first"));
        assertTrue(TestServer.run("/orientacion").contains("chat: context_tutorial.braritec_rpg.intro"));
    }
}
