/*
 * Exposes the region storage that backs entity chunk files.
 */
package dev.braritec.rpg.settlement.mixin;

import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EntityStorage.class)
public interface ColonyEntityStorageAccess {
    /**
     * Read-only accessor for EntityStorage's simpleRegionStorage field.
     */
    @Accessor("simpleRegionStorage")
    SimpleRegionStorage forest$colonyRegionStorage();
}
