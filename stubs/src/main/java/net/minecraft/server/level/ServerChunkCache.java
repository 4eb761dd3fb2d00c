// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: the chunks of a server level, held by the level; loads a chunk when asked (firing Fabric's CHUNK_LOAD; read back from its saved data if it has some), keeps the chunks around each player loaded, unloads those players left behind (CHUNK_UNLOAD, saved), and spawns monsters naturally in and random-ticks those within simulation distance.
package net.minecraft.server.level;

import com.mojang.datafixers.DataFixer;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.ChunkStatusUpdateListener;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelStorageSource;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final int viewDistance;
    private final int simulationDistance;
    /** The chunks within a player's view at the last tick. */
    private java.util.Set<LevelChunk> viewed = java.util.Set.of();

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
        LevelChunk held = level.heldChunk(x, z);
        if (held != null) return held;
        for (ServerPlayer player : level.players()) {
            if (Math.max(Math.abs(player.chunkPosition().x() - x), Math.abs(player.chunkPosition().z() - z)) <= viewDistance) return load(x, z);
        }
        return null;
    }

    /**
     * Loads a chunk the level doesn't hold yet: the level holds it, it is marked loaded and Fabric's CHUNK_LOAD fires for it
     * (newly generated unless the chunk map holds data written for it).
     */
    private LevelChunk load(int x, int z) {
        LevelChunk held = level.heldChunk(x, z);
        if (held != null) return held;
        ChunkPos pos = new ChunkPos(x, z);
        net.minecraft.nbt.CompoundTag saved = chunkMap.read(pos);
        LevelChunk chunk = saved == null ? new LevelChunk(level, pos) : read(pos, saved);
        level.holdChunk(chunk);
        chunk.setLoaded(true);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk, saved == null);
        return chunk;
    }

    /** A chunk read back from its saved data (SerializableChunkData.parse, then read): the level chunk it holds. */
    private LevelChunk read(ChunkPos pos, net.minecraft.nbt.CompoundTag saved) {
        net.minecraft.world.level.chunk.ProtoChunk proto = net.minecraft.world.level.chunk.storage.SerializableChunkData
                .parse(level, level.palettedContainerFactory(), saved).read(level, level.getPoiManager(), chunkMap.storageInfo(), pos);
        return proto instanceof net.minecraft.world.level.chunk.ImposterProtoChunk imposter ? imposter.getWrapped() : new LevelChunk(level, proto);
    }

    /** A chunk no player of the level is within view distance of unloads: Fabric's CHUNK_UNLOAD fires, it is saved if changed, and the level lets it go with its entities. */
    private void unload(LevelChunk chunk) {
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
        chunk.setLoaded(false);
        chunkMap.save(chunk);
        level.unload(chunk);
    }

    /** Loads the chunks within view distance of each player, updates who sees the tracked entities, and in the chunks within simulation distance tries a natural spawn, then random-ticks them. */
    public void tick(java.util.function.BooleanSupplier hasTimeLeft, boolean tickChunks) {
        java.util.Set<LevelChunk> ticking = new java.util.LinkedHashSet<>();
        java.util.Set<LevelChunk> inView = new java.util.HashSet<>();
        for (ServerPlayer player : level.players()) {
            int px = player.chunkPosition().x(), pz = player.chunkPosition().z();
            for (int x = px - viewDistance; x <= px + viewDistance; x++) {
                for (int z = pz - viewDistance; z <= pz + viewDistance; z++) {
                    LevelChunk chunk = load(x, z);
                    inView.add(chunk);
                    if (Math.max(Math.abs(x - px), Math.abs(z - pz)) <= simulationDistance) ticking.add(chunk);
                }
            }
        }
        // A chunk left behind (in a player's view at the last tick, in none now) unloads; one loaded otherwise (a block set far off) stays.
        for (LevelChunk chunk : viewed) if (!inView.contains(chunk) && level.heldChunk(chunk.getPos().x(), chunk.getPos().z()) == chunk) unload(chunk);
        viewed = inView;
        chunkMap.tick();
        for (ServerPlayer player : level.players()) chunkMap.updateChunkTracking(player, viewDistance);
        if (!tickChunks) return;
        int randomTickSpeed = level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.RANDOM_TICK_SPEED);
        for (LevelChunk chunk : ticking) {
            net.minecraft.world.level.NaturalSpawner.spawnForChunk(level, chunk);
            level.tickChunk(chunk, randomTickSpeed);
        }
    }

    /** The chunk the level holds, or (when asked to load) the chunk loaded for it. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        LevelChunk held = level.heldChunk(x, z);
        return held == null && load ? load(x, z) : held;
    }

    /** Sends a packet to the players that see the entity (every player of the level where it isn't tracked) and to the entity if it is a player. */
    public void sendToTrackingPlayersAndSelf(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        broadcast(entity, packet);
        if (entity instanceof ServerPlayer player && player.connection != null) player.connection.send(packet);
    }

    /** Sends a packet to the players that see the entity (every other player of the level where it isn't tracked). */
    public void broadcast(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        java.util.Set<ServerPlayer> seenBy = chunkMap.seenBy(entity);
        for (ServerPlayer player : seenBy != null ? seenBy : level.players()) if (player != entity && player.connection != null) player.connection.send(packet);
    }

    public void broadcastAndSend(net.minecraft.world.entity.Entity entity, net.minecraft.network.protocol.Packet<?> packet) {
        sendToTrackingPlayersAndSelf(entity, packet);
    }

    /** Saves every held chunk with unsaved changes. */
    public void save(boolean flush) {
        for (LevelChunk chunk : level.heldChunks()) chunkMap.save(chunk);
    }

    /** A changed block is sent to the level's players. */
    public void blockChanged(net.minecraft.core.BlockPos pos) {
        for (ServerPlayer player : level.players())
            if (player.connection != null) player.connection.send(new net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket(level, pos));
    }
}
