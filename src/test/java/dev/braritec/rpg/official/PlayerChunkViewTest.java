/*
 * Checks that a player's chunk tracking view, which the Anti-X-Ray reveal reads to find the players
 * that were sent a chunk, follows the player: the chunks within the view distance are in it, those
 * beyond are not, and after a move the view is centred on the new chunk.
 */
package dev.braritec.rpg.official;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class PlayerChunkViewTest {
    @Test
    void theViewFollowsThePlayer() {
        ServerPlayer player = TestServer.host().player();
        BlockPos start = player.blockPosition();
        int distance = player.level().getServer().getPlayerList().getViewDistance();
        TestServer.run("tick 1");
        int x = player.chunkPosition().x(), z = player.chunkPosition().z();
        assertTrue(player.getChunkTrackingView().contains(x + distance, z - distance));
        assertFalse(player.getChunkTrackingView().contains(x + distance + 1, z));
        TestServer.run("move ~" + 16 * (distance + 1) + " ~ ~");
        TestServer.run("tick 1");
        boolean moved = player.getChunkTrackingView().contains(x + distance + 1, z) && !player.getChunkTrackingView().contains(x - 1, z);
        TestServer.run("move " + start.getX() + " " + start.getY() + " " + start.getZ());
        TestServer.run("tick 1");
        assertTrue(moved);
    }
}
