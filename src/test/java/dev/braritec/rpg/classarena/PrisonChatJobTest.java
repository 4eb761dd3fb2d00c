/*
 * Checks the chat screen PrisonChatMixin applies before broadcast (PrisonService.chat): a banned
 * player's message is dropped, a player without sanctions may post.
 */
package dev.braritec.rpg.classarena;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.classarena.PrisonService;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrisonChatJobTest {

    private static ServerPlayer stranger(String name) {
        var server = TestServer.host().server();
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    @Test
    void bannedPlayerChatDropped() throws Exception {
        ServerPlayer banned = stranger("Callado2400");
        PrisonService.ledger().grave(banned.getUUID(), "Callado2400", "Insultos", "registro", "moderador", System.currentTimeMillis());
        try {
            assertFalse(PrisonService.chat(banned, "hola a todos"));
            assertTrue(PrisonService.chat(stranger("Hablador2400"), "hola a todos"));
        } finally {
            TestServer.run("tick 0");
        }
    }
}
