/*
 * Checks the prison screen ArenaCommandMixin puts on Commands.performCommand, reached as the game runs a
 * player's command (Commands.performPrefixedCommand): a banned player's private moderation command
 * runs, while any other command is dropped and answered with the sanction status instead.
 */
package dev.braritec.rpg.classarena;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.TestServer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArenaCommandJobTest {

    /** Runs a command as the player, as the game does for a typed command, and returns the chat it was sent. */
    private static String run(ServerPlayer player, Connection connection, String command) {
        TestServer.host().server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        StringBuilder out = new StringBuilder();
        connection.takeSentPackets().forEach(p -> { if (p instanceof ClientboundSystemChatPacket chat) out.append(chat.content().getString()).append('\n'); });
        return out.toString();
    }

    @Test
    void bannedPlayerKeepsOnlyPrivateCommands() throws Exception {
        var server = TestServer.host().server();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Vetado2400");
        ServerPlayer banned = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        Connection connection = new Connection();
        new ServerGamePacketListenerImpl(server, connection, banned, CommonListenerCookie.createInitial(profile, false));
        PrisonService.ledger().grave(banned.getUUID(), "Vetado2400", "Abuso", "registro", "moderador", System.currentTimeMillis());
        try {
            String refused = run(banned, connection, "/companero");
            assertTrue(refused.contains("Motivo: Abuso"), refused);
            assertFalse(refused.contains("silbato"), refused);
            String details = run(banned, connection, "/sancion detalle");
            assertTrue(details.contains("Motivo: Abuso\nEvidencia registrada: registro"), details);
        } finally {
            PrisonService.ledger().annul(banned.getUUID(), "moderador", "prueba");
        }
    }
}
