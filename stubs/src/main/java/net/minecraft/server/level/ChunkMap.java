// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: the chunk map of a server level; keeps the chunk data written to it and tracks its entities, pairing each with the players within a fixed range.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    protected final ServerLevel level;
    // A player sees an entity within this many blocks across (height aside).
    private static final double TRACKING_RANGE = 64.0;
    private final Map<ChunkPos, CompoundTag> written = new ConcurrentHashMap<>();
    private net.minecraft.world.level.chunk.storage.SimpleRegionStorage storage;
    private java.util.Set<ChunkPos> savedAtStart;
    private final Map<Entity, TrackedEntity> entityMap = new LinkedHashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The level's chunk files (the region folder of its dimension). */
    private net.minecraft.world.level.chunk.storage.SimpleRegionStorage storage() {
        if (storage == null) storage = new net.minecraft.world.level.chunk.storage.SimpleRegionStorage(new net.minecraft.world.level.chunk.storage.RegionStorageInfo(
                level.getServer().getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT).toString(), level.dimension(), "chunk"), level.dimensionFolder().resolve("region"));
        return storage;
    }

    public net.minecraft.world.level.chunk.storage.RegionStorageInfo storageInfo() {
        return storage().storageInfo();
    }

    /** Writes a chunk's saved data to its file. */
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag data) {
        written.put(pos, data.copy());
        return storage().write(pos, data);
    }

    /** Saves a chunk with unsaved changes: its saved form (SerializableChunkData.copyOf) is written. */
    protected boolean save(net.minecraft.world.level.chunk.ChunkAccess chunk) {
        if (!chunk.tryMarkSaved()) return false;
        write(chunk.getPos(), net.minecraft.world.level.chunk.storage.SerializableChunkData.copyOf(level, chunk).write()).join();
        return true;
    }

    /** Whether the chunk has saved data (written this run, or a file the world held at start). */
    boolean hasSaved(ChunkPos pos) {
        if (savedAtStart == null) {
            savedAtStart = new java.util.HashSet<>();
            java.nio.file.Path folder = level.dimensionFolder().resolve("region");
            if (java.nio.file.Files.isDirectory(folder)) {
                try (var files = java.nio.file.Files.list(folder)) {
                    files.map(file -> file.getFileName().toString().split("\\.")).filter(name -> name.length == 4 && name[0].equals("c"))
                            .forEach(name -> savedAtStart.add(new ChunkPos(Integer.parseInt(name[1]), Integer.parseInt(name[2]))));
                } catch (java.io.IOException error) {
                    throw new java.io.UncheckedIOException(error);
                }
            }
        }
        return written.containsKey(pos) || savedAtStart.contains(pos);
    }

    /** The chunk's saved data, written this run or read from its file, or null. */
    public CompoundTag read(ChunkPos pos) {
        CompoundTag data = written.get(pos);
        if (data == null) data = storage().read(pos).join().orElse(null);
        return data == null ? null : data.copy();
    }

    public CompletableFuture<Void> synchronize(boolean flush) {
        return CompletableFuture.completedFuture(null);
    }

    /** An entity added to the level is tracked: the players in range start seeing it; a player added starts seeing those in its range. */
    protected void addEntity(Entity entity) {
        if (entityMap.containsKey(entity)) return;
        TrackedEntity tracked = new TrackedEntity(entity);
        entityMap.put(entity, tracked);
        tracked.updatePlayers(level.players());
        if (entity instanceof ServerPlayer player) {
            for (TrackedEntity other : new ArrayList<>(entityMap.values())) other.updatePlayer(player);
        }
    }

    /** An entity removed from the level is no longer tracked: those that saw it forget it; a player removed stops seeing the others. */
    protected void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            // A player that leaves the level sees none of its chunks any more.
            if (views.remove(player) != null) player.setChunkTrackingView(ChunkTrackingView.EMPTY);
            for (TrackedEntity other : entityMap.values()) other.removePlayer(player);
        }
        TrackedEntity tracked = entityMap.remove(entity);
        if (tracked != null) tracked.broadcastRemoved();
    }

    /** Each tick the tracked entities pair with the players that came into range and unpair from those that left it. */
    protected void tick() {
        var players = level.players();
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) tracked.updatePlayers(players);
        for (TrackedEntity tracked : new ArrayList<>(entityMap.values())) tracked.serverEntity.sendChanges();
    }

    /** Where each player of this level was last sent chunks around. */
    private final Map<ServerPlayer, ChunkTrackingView.Positioned> views = new java.util.HashMap<>();

    /**
     * A player's view moves with it: the chunks that came into its view distance are sent (PlayerChunkSender), those
     * that left it are forgotten; the player's ChunkTrackingView is the new square.
     */
    protected void updateChunkTracking(ServerPlayer player, int viewDistance) {
        if (player.connection == null || player.isRemoved()) return;
        ChunkTrackingView.Positioned old = views.get(player);
        ChunkTrackingView.Positioned now = new ChunkTrackingView.Positioned(player.chunkPosition(), viewDistance);
        if (now.equals(old)) return;
        views.put(player, now);
        player.setChunkTrackingView(now);
        now.forEach(pos -> {
            if (old == null || !old.contains(pos))
                net.minecraft.server.network.PlayerChunkSender.sendChunk(player.connection, level, level.getChunkSource().getChunk(pos.x(), pos.z(), true));
        });
        if (old != null) old.forEach(pos -> {
            if (!now.contains(pos)) player.connection.send(new net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket(pos));
        });
    }

    /** The players that see a tracked entity, or null where the entity isn't tracked. */
    public Set<ServerPlayer> seenBy(Entity entity) {
        TrackedEntity tracked = entityMap.get(entity);
        return tracked == null ? null : Set.copyOf(tracked.seenBy);
    }

    /** One tracked entity, its tracker and the players that see it. */
    class TrackedEntity {
        final ServerEntity serverEntity;
        final Entity entity;
        final Set<ServerPlayer> seenBy = new LinkedHashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
            this.serverEntity = new ServerEntity(level, entity);
        }

        void updatePlayers(java.util.List<ServerPlayer> players) {
            for (ServerPlayer player : players) updatePlayer(player);
        }

        /** A connected player other than the entity sees it while in range. */
        void updatePlayer(ServerPlayer player) {
            if (player == entity || player.connection == null) return;
            double dx = player.getX() - entity.getX(), dz = player.getZ() - entity.getZ();
            boolean inRange = player.level() == level && !player.isRemoved() && dx * dx + dz * dz <= TRACKING_RANGE * TRACKING_RANGE;
            if (inRange && seenBy.add(player)) serverEntity.addPairing(player);
            else if (!inRange && seenBy.remove(player)) serverEntity.removePairing(player);
        }

        void removePlayer(ServerPlayer player) {
            if (seenBy.remove(player)) serverEntity.removePairing(player);
        }

        void broadcastRemoved() {
            for (ServerPlayer player : seenBy) serverEntity.removePairing(player);
            seenBy.clear();
        }
    }
}
