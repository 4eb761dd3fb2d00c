/*
 * Checks the Tab-list data the player-list mixin reads: the session summary counts the listed
 * players and carries game mode, dimension, rank and free points; the local row is marked as
 * "you", another player's row gets its mode badge and latency (none when compact); without a
 * connection the summary is unavailable.
 */
package dev.braritec.rpg.client.playerlist;

import standin.host.Printed;
import static dev.braritec.rpg.client.BraritecRpgClientTest.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import dev.braritec.rpg.playerlist.PlayerListPresentation;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

/**
 * Builds a separate ClientPacketListener holding two PlayerInfo entries and swaps it in as the
 * client's connection. One entry shares the local player's UUID; the other has a random UUID,
 * creative mode and 80 ms latency. Progression data is attached so that snapshot and decorateName
 * read known inputs. The finally block puts back the original connection and the saved attachment
 * even when an assertion fails, so later tests run against the real session.
 */
class RpgPlayerListClientTest {
    @Test
    void summaryAndRowDecorationFollowTheSession() {
        Minecraft mc = client();
        ClientPacketListener original = mc.getConnection();
        PlayerProgressionData saved = PlayerProgressionAttachments.get(mc.player);
        ClientPacketListener session = new ClientPacketListener(mc);
        // Matching the local player's UUID is what makes this row the "you" row.
        PlayerInfo local = new PlayerInfo(new GameProfile(mc.player.getUUID(), "Cliente"));
        PlayerInfo remote = new PlayerInfo(new GameProfile(UUID.randomUUID(), "Remoto"));
        remote.setGameMode(GameType.CREATIVE);
        remote.setLatency(80);
        session.addPlayerInfo(local);
        session.addPlayerInfo(remote);
        try {
            mc.setConnection(session);
            // The 7 and the 2 come back as the last two fields of the expected snapshot.
            mc.player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, new PlayerProgressionData(PlayerProgressionData.CURRENT_SCHEMA_VERSION, 7, 2, 0));
            assertTrue(RpgPlayerListClient.isAvailable(mc));
            // The count of 2 comes from the two added entries. The mode name is read from the
            // client's own game mode, so the check holds whatever mode the test client runs in.
            assertEquals(new PlayerListPresentation.Snapshot(2, mc.gameMode.getPlayerMode().getName(), "minecraft:overworld", 7, 2), RpgPlayerListClient.snapshot(mc));
            // The boolean is the compact flag: the local row, even when compact, starts with the
            // "you" marker before the name.
            assertTrue(Printed.text(RpgPlayerListClient.decorateName(mc, local, Component.literal("Cliente"), true)).startsWith("player_list.braritec_rpg.you Cliente"));
            String row = Printed.text(RpgPlayerListClient.decorateName(mc, remote, Component.literal("Remoto"), false));
            // Not compact: the name comes first, then the creative badge, and the latency with its
            // 80 ms comes last.
            assertTrue(row.startsWith("Remoto player_list.braritec_rpg.mode_badge.creative") && row.endsWith("player_list.braritec_rpg.latency[80]"), row);
            // The same row in compact form leaves the latency out.
            assertFalse(Printed.text(RpgPlayerListClient.decorateName(mc, remote, Component.literal("Remoto"), true)).contains("latency"));
            // Cleared inside the try, so the finally block still restores the original connection.
            mc.setConnection(null);
            assertFalse(RpgPlayerListClient.isAvailable(mc));
        } finally {
            mc.setConnection(original);
            mc.player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, saved);
        }
    }
}
