// Stand-in for Minecraft's net.minecraft.server.network.PlayerChunkSender: sends chunks to one player as chunk packets.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlayerChunkSender {
    public static void sendChunk(ServerGamePacketListenerImpl packetListener, ServerLevel level, LevelChunk chunk) {
        packetListener.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null));
        level.debugSynchronizers().startTrackingChunk(packetListener.player, chunk.getPos());
    }
}
