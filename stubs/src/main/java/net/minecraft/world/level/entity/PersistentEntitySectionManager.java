// Stand-in for Minecraft's net.minecraft.world.level.entity.PersistentEntitySectionManager: keeps entities by chunk and saves them.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.world.level.ChunkPos;

public class PersistentEntitySectionManager<T> {
    private final EntityPersistentStorage<T> permanentStorage;
    private final Map<Long, List<T>> sections = new HashMap<>();

    public PersistentEntitySectionManager(EntityPersistentStorage<T> permanentStorage) {
        this.permanentStorage = permanentStorage;
    }

    public void addEntity(long chunkKey, T entity) {
        sections.computeIfAbsent(chunkKey, key -> new ArrayList<>()).add(entity);
    }

    public boolean removeEntity(long chunkKey, T entity) {
        List<T> section = sections.get(chunkKey);
        return section != null && section.remove(entity);
    }

    private boolean storeChunkSections(long chunkKey, Consumer<T> action) {
        List<T> entities = sections.getOrDefault(chunkKey, List.of());
        entities.forEach(action);
        permanentStorage.storeEntities(ChunkPos.unpack(chunkKey), List.copyOf(entities));
        return true;
    }

    public boolean areEntitiesLoaded(long chunkKey) {
        return true;
    }

    public void saveAll() {
        for (long key : List.copyOf(sections.keySet())) storeChunkSections(key, entity -> {
        });
        permanentStorage.flush(true);
    }
}
