// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.EntityStorage: saves a chunk's entities through a region storage.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final SimpleRegionStorage simpleRegionStorage;
    private final java.util.Map<ChunkPos, List<Entity>> stored = new java.util.HashMap<>();

    public EntityStorage(SimpleRegionStorage simpleRegionStorage) {
        this.simpleRegionStorage = simpleRegionStorage;
    }

    @Override
    public CompletableFuture<List<Entity>> loadEntities(ChunkPos pos) {
        return CompletableFuture.completedFuture(new ArrayList<>(stored.getOrDefault(pos, List.of())));
    }

    @Override
    public void storeEntities(ChunkPos pos, List<Entity> entities) {
        stored.put(pos, List.copyOf(entities));
    }

    @Override
    public void flush(boolean sync) {
        simpleRegionStorage.synchronize(sync).join();
    }
}
