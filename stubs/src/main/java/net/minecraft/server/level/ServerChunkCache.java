// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the chunks of a server level, read through the level; keeps the chunks around each player loaded and random-ticks those within simulation distance.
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
    private final int viewDistance;
    private final int simulationDistance;

    public ServerChunkCache(ServerLevel level, LevelStorageSource.LevelStorageAccess storage, DataFixer fixerUpper,
            StructureTemplateManager structureTemplateManager, Executor executor, ChunkGenerator generator, int viewDistance, int simulationDistance,
            boolean syncWrites, ChunkStatusUpdateListener chunkStatusListener) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
        this.viewDistance = viewDistance;
        this.simulationDistance = simulationDistance;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    /** The chunk if it is loaded: one something loaded, or one within view distance of a player of this level. */
    public LevelChunk getChunkNow(int x, int z) {
        if (level.getChunk(x, z, ChunkStatus.FULL, false) instanceof LevelChunk chunk) return chunk;
        for (ServerPlayer player : level.players()) {
            if (Math.max(Math.abs(player.chunkPosition().x() - x), Math.abs(player.chunkPosition().z() - z)) <= viewDistance) return load(x, z);
        }
        return null;
    }

    private LevelChunk load(int x, int z) {
        boolean fresh = level.getChunk(x, z, ChunkStatus.FULL, false) == null;
        LevelChunk chunk = level.getChunk(x, z);
        if (fresh) chunk.setLoaded(true);
        return chunk;
    }

    /** Loads the chunks within view distance of each player and random-ticks those within simulation distance. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
        java.util.Set<LevelChunk> ticking = new java.util.LinkedHashSet<>();
        for (ServerPlayer player : level.players()) {
            int px = player.chunkPosition().x(), pz = player.chunkPosition().z();
            for (int x = px - viewDistance; x <= px + viewDistance; x++) {
                for (int z = pz - viewDistance; z <= pz + viewDistance; z++) {
                    LevelChunk chunk = load(x, z);
                    if (Math.max(Math.abs(x - px), Math.abs(z - pz)) <= simulationDistance) ticking.add(chunk);
                }
            }
        }
        if (!tickChunks) return;
        int randomTickSpeed = level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.RANDOM_TICK_SPEED);
        for (LevelChunk chunk : ticking) level.tickChunk(chunk, randomTickSpeed);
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
