// Stand-in for Minecraft's ClientChunkCache: the chunks the client level holds, filled from the chunk packets the server sends and dropped when it forgets them.
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientChunkCache {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return level.getChunk(x, z, status, create);
    }

    /** A chunk the server sent: the level's chunk there (a new one where it held none) takes the packet's blocks and block entities. */
    public LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buffer, Map<Heightmap.Types, long[]> heightmaps,
            Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        LevelChunk chunk = (LevelChunk) level.getChunk(x, z, ChunkStatus.FULL, true);
        chunk.replaceWithPacketData(buffer, heightmaps, blockEntities);
        return chunk;
    }

    /** A chunk the server no longer shows the player leaves the level with its blocks and block entities. */
    public void drop(ChunkPos pos) {
        level.dropChunk(pos);
    }
}
