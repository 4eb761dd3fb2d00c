// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket: a chunk and its light sent to a client.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public record ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData, ClientboundLightUpdatePacketData lightData)
        implements Packet<ClientGamePacketListener> {
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChanged, BitSet blockChanged) {
        // The light engine is ignored here, and only the two changed masks are kept. Minecraft
        // reads the section light arrays from the engine.
        this(chunk.getPos().x(), chunk.getPos().z(), new ClientboundLevelChunkPacketData(chunk), new ClientboundLightUpdatePacketData(skyChanged, blockChanged));
    }
}
