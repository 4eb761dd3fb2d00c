/*
 * Checks that a supporter's broadcast chat message (ServerGamePacketListenerImpl.broadcastChatMessage)
 * carries the tier tag before the sender's name, through SupporterService.decorate.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.lang.reflect.Method;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

class SupporterChatNameTest {
    private static String say(String text) throws ReflectiveOperationException {
        var player = TestServer.host().player();
        Method broadcast = ServerGamePacketListenerImpl.class.getDeclaredMethod("broadcastChatMessage", PlayerChatMessage.class);
        broadcast.setAccessible(true);
        broadcast.invoke(player.connection, new PlayerChatMessage(player.getUUID(), text));
        return TestServer.run("tick 0");
    }

    @Test
    void aSupportersChatNameCarriesTheTier() throws Exception {
        assertTrue(TestServer.run("/supporter administrar asignar Tester floresta 5 prueba").contains("Rango guardado: floresta."));
        try {
            String chat = say("hola");
            assertTrue(chat.contains("[Floresta] ") && chat.contains("hola"), chat);
        } finally {
            TestServer.run("/supporter administrar asignar Tester ninguno 0 fin");
        }
        assertFalse(say("adios").contains("[Floresta]"));
    }
}
