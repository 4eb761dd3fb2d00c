// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket: a chunk the client no longer sees.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
}
