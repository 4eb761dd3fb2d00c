/*
 * Checks the chat screen PrisonChatMixin puts on ServerGamePacketListenerImpl.broadcastChatMessage (the
 * step of handleChat that sends a player's chat line to everyone): a banned player's line reaches no one,
 * a player without sanctions is heard by the test player.
 */
package dev.braritec.rpg.classarena;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrisonChatJobTest {

    /** A player with its own connection says a line in chat, and the test player's output is returned. */
    private static String say(String name, boolean banned) throws Exception {
        var server = TestServer.host().server();
        GameProfile profile = new GameProfile(UUID.randomUUID(), name);
        ServerPlayer speaker = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        var listener = new ServerGamePacketListenerImpl(server, new Connection(), speaker, CommonListenerCookie.createInitial(profile, false));
        if (banned) PrisonService.ledger().grave(speaker.getUUID(), name, "Insultos", "registro", "moderador", System.currentTimeMillis());
        try {
            listener.handleChat(new ServerboundChatPacket("hola a todos"));
            return TestServer.run("tick 0");
        } finally {
            if (banned) PrisonService.ledger().annul(speaker.getUUID(), "moderador", "prueba");
        }
    }

    @Test
    void bannedPlayerChatDropped() throws Exception {
        assertFalse(say("Callado2400", true).contains("hola a todos"));
        String heard = say("Hablador2400", false);
        assertTrue(heard.contains("chat.type.text[Hablador2400, hola a todos]"), heard);
    }
}
