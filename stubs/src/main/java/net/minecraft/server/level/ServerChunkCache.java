// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the chunks of a server level, read through the level.
package net.minecraft.server.level;

import com.mojang.datafixers.DataFixer;
import java.util.concurrent.Executor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.entity.ChunkStatusUpdateListener;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, DataFixer fixerUpper,
            StructureTemplateManager structureTemplateManager, Executor executor, ChunkGenerator generator, int viewDistance, int simulationDistance,
            boolean syncWrites, ChunkStatusUpdateListener chunkStatusListener) {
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
