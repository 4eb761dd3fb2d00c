// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the chunks of a server level, read through the level.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk ? chunk : null;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return level.getChunk(x, z, ChunkStatus.FULL, load) instanceof LevelChunk chunk ? chunk : null;
    }

    public void sendToTrackingPlayersAndSelf(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : level.players()) if (player.connection != null) player.connection.send(packet);
    }

    public void broadcast(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        for (ServerPlayer player : level.players()) if (player != entity && player.connection != null) player.connection.send(packet);
    }

    public void save(boolean flush) {
    }

    public void blockChanged(net.minecraft.core.BlockPos pos) {
    }
}
