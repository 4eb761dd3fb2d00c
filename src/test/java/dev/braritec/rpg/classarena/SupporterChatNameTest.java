/*
 * Checks that a supporter's chat line (the host's chat verb: ServerGamePacketListenerImpl.handleChat,
 * broadcastChatMessage) carries the tier tag before the sender's name, through SupporterService.decorate.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import org.junit.jupiter.api.Test;

class SupporterChatNameTest {
    @Test
    void aSupportersChatNameCarriesTheTier() {
        assertTrue(TestServer.run("/supporter administrar asignar Tester floresta 5 prueba").contains("Rango guardado: floresta."));
        try {
            String chat = TestServer.run("chat hola");
            assertTrue(chat.contains("[Floresta] ") && chat.contains("hola"), chat);
        } finally {
            TestServer.run("/supporter administrar asignar Tester ninguno 0 fin");
        }
        assertFalse(TestServer.run("chat adios").contains("[Floresta]"));
    }
}
