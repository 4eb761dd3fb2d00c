// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: keeps a level's saved kinds of entities, stores those of a chunk (each in the chunk it stands in) and loads a chunk's back.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToLongFunction;
import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T> {
    private final EntityPersistentStorage<T> permanentStorage;
    private final ToLongFunction<T> chunkOf;
    private final Set<T> entities = new LinkedHashSet<>();
    private final Set<Long> loadedChunks = new LinkedHashSet<>();

    /** chunkOf tells the packed position of the chunk an entity stands in. */
    public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage, ToLongFunction<T> chunkOf) {
        this.permanentStorage = permanentStorage;
        this.chunkOf = chunkOf;
    }

    public void addEntity(T entity) {
        entities.add(entity);
    }

    public boolean removeEntity(T entity) {
        return entities.remove(entity);
    }

    /** Stores the entities standing in the chunk (none stored clears what the chunk held), then hands each to the action. */
    private boolean storeChunkSections(long chunkKey, Consumer<T> action) {
        List<T> inChunk = new ArrayList<>();
        for (T entity : entities) if (chunkOf.applyAsLong(entity) == chunkKey) inChunk.add(entity);
        permanentStorage.storeEntities(ChunkPos.unpack(chunkKey), List.copyOf(inChunk));
        inChunk.forEach(action);
        return true;
    }

    /** A chunk loads: the entities stored for it are handed to the action (which adds them to the level). */
    public void loadChunk(long chunkKey, Consumer<T> action) {
        loadedChunks.add(chunkKey);
        permanentStorage.loadEntities(ChunkPos.unpack(chunkKey)).join().forEach(action);
    }

    /** A chunk unloads: its entities are stored (with those it had stored, if they never came back), then handed to the action (which unloads them). */
    public void unloadChunk(long chunkKey, Consumer<T> action) {
        if (loadedChunks.remove(chunkKey)) {
            storeChunkSections(chunkKey, action);
            return;
        }
        List<T> inChunk = new ArrayList<>(permanentStorage.loadEntities(ChunkPos.unpack(chunkKey)).join());
        List<T> standing = new ArrayList<>();
        for (T entity : entities) if (chunkOf.applyAsLong(entity) == chunkKey) standing.add(entity);
        inChunk.addAll(standing);
        permanentStorage.storeEntities(ChunkPos.unpack(chunkKey), inChunk);
        standing.forEach(action);
    }

    public boolean areEntitiesLoaded(long chunkKey) {
        return true;
    }

    /** Stores the entities of every loaded chunk and of every chunk an entity stands in. */
    public void saveAll() {
        Set<Long> keys = new LinkedHashSet<>(loadedChunks);
        for (T entity : entities) keys.add(chunkOf.applyAsLong(entity));
        for (long key : keys) storeChunkSections(key, entity -> {
        });
        permanentStorage.flush(true);
    }
}
