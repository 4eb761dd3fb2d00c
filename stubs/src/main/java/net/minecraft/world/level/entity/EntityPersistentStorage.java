// Stand-in for Minecraft's net.minecraft.world.level.entity.EntityPersistentStorage: where the entities of a chunk are saved.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.ChunkPos;

public interface EntityPersistentStorage<T> extends AutoCloseable {
    CompletableFuture<List<T>> loadEntities(ChunkPos pos);

    void storeEntities(ChunkPos pos, List<T> entities);

    default void flush(boolean sync) {
    }

    @Override
    default void close() {
    }
}
