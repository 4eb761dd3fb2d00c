// Stand-in for Minecraft's net.minecraft.world.level.chunk.storage.EntityStorage: saves a chunk's entities (each entity's saved data) through a region storage and loads them back.
package net.minecraft.world.level.chunk.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final SimpleRegionStorage simpleRegionStorage;
    private final ServerLevel level;

    public EntityStorage(SimpleRegionStorage simpleRegionStorage, ServerLevel level) {
        this.simpleRegionStorage = simpleRegionStorage;
        this.level = level;
    }

    /** The entities saved for the chunk, each made from its data (its type by "id"). */
    @Override
    public CompletableFuture<List<Entity>> loadEntities(ChunkPos pos) {
        return simpleRegionStorage.read(pos).thenApply(saved -> {
            List<Entity> entities = new ArrayList<>();
            if (saved.isEmpty()) return entities;
            // Entries are loaded as saved, unlike Minecraft, which first upgrades the chunk's data
            // to the current data version.
            for (Tag entry : saved.get().getListOrEmpty("Entities")) {
                if (!(entry instanceof CompoundTag data)) continue;
                Entity entity = EntityType.loadEntityRecursive(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), data), level,
                        EntitySpawnReason.LOAD, loaded -> loaded);
                if (entity != null) entities.add(entity);
            }
            return entities;
        });
    }

    /** Writes the chunk's entities (those that save) under "Entities"; with none, the chunk's record is removed. */
    @Override
    public void storeEntities(ChunkPos pos, List<Entity> entities) {
        ListTag list = new ListTag();
        for (Entity entity : entities) {
            TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, level.registryAccess());
            if (entity.save(output)) list.add(output.buildResult());
        }
        CompoundTag tag = null;
        if (!list.isEmpty()) {
            tag = new CompoundTag();
            tag.putIntArray("Position", new int[] {pos.x(), pos.z()});
            tag.put("Entities", list);
        }
        // Blocks until the file is written or a failure is thrown, unlike Minecraft, which returns
        // without waiting on the write.
        simpleRegionStorage.write(pos, tag).join();
    }

    @Override
    public void flush(boolean sync) {
        simpleRegionStorage.synchronize(sync).join();
    }
}
