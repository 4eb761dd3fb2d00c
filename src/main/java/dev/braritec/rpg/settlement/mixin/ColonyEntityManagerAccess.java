/*
 * Exposes the persistent entity manager's backing storage and its per-chunk store routine to
 * colony code.
 */
package dev.braritec.rpg.settlement.mixin;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(PersistentEntitySectionManager.class)
public interface ColonyEntityManagerAccess {
    /**
     * Returns the permanentStorage field that entity chunks are written to.
     */
    @Accessor("permanentStorage")
    EntityPersistentStorage<Entity> forest$colonyEntityStorage();

    /**
     * Calls the manager's storeChunkSections for one chunk. chunkKey is the packed chunk position,
     * and the action is applied to the entities in that chunk's sections.
     */
    @Invoker("storeChunkSections")
    boolean forest$colonyStoreEntityChunk(long chunkKey, Consumer<Entity> action);
}
