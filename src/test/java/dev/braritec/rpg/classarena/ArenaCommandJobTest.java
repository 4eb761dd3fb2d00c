/*
 * Checks the prison screen ArenaCommandMixin applies to every command (PrisonService.command): a banned
 * player keeps only the private moderation commands; anything else, whispers included, is refused.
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

class ArenaCommandJobTest {

    private static ServerPlayer stranger(String name) {
        var server = TestServer.host().server();
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name), ClientInformation.createDefault());
    }

    @Test
    void bannedPlayerKeepsOnlyPrivateCommands() throws Exception {
        ServerPlayer banned = stranger("Vetado2400");
        PrisonService.ledger().grave(banned.getUUID(), "Vetado2400", "Abuso", "registro", "moderador", System.currentTimeMillis());
        try {
            assertTrue(PrisonService.command(banned, "/sancion"));
            assertTrue(PrisonService.command(banned, "minecraft:apelacion quiero revisar"));
            assertFalse(PrisonService.command(banned, "/spawn"));
            assertFalse(PrisonService.command(banned, "/msg Tester hola"));
            assertFalse(PrisonService.command(banned, "/execute as @s run sancion"));
        } finally {
            TestServer.run("tick 0");
        }
    }
}
