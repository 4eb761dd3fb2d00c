/*
 * Exposes the server level's private persistent entity manager.
 */
package dev.braritec.rpg.settlement.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface ColonyEntityLevelAccess {
    /**
     * Read-only access to the level's entityManager field; no setter is generated.
     */
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> forest$colonyEntityManager();
}
