/*
 * Gives bond code read access to a server level's private entity manager, which holds the
 * persistent entity sections, through a generated accessor.
 */
package dev.braritec.rpg.companion.bond.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerLevel.class)
public interface BondLevelAccess {
    /**
     * The accessor name is prefixed so it cannot clash with other accessors mixed into
     * ServerLevel.
     */
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> forestRefugeEntities();
}
