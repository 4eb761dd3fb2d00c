/*
 * Checks that the Bedrock RPG menu commands refuse a Java (non-Bedrock) player.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Closing any open menu and ticking once first keeps leftover packets out of the checked output.
 * Then both command spellings must return the refusal text and send no packet.
 */
class BedrockInterfaceServiceTest {

    @Test
    void bedrockMenuIsRefusedToJavaPlayers() {
        TestServer.host().player().closeContainer();
        TestServer.run("tick 0");
        for (String command : new String[]{"/rpg bedrock", "/rpgbedrock"}) {
            String out = TestServer.run(command);
            assertTrue(out.contains("sólo está disponible para una sesión Bedrock autenticada"), command);
            assertFalse(out.contains("packet: "), command);
        }
    }
}
