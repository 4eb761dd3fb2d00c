/*
 * Hands out Creeper's synched powered-flag key as a static accessor, so other code can read or set
 * that flag through an entity's synched data.
 */
package dev.braritec.rpg.creature.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.monster.Creeper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Creeper.class)
public interface CanonicalCreeperAccess {
    /** Exposes the synched "powered" flag accessor of Creeper. */
    @Accessor("DATA_IS_POWERED")
    static EntityDataAccessor<Boolean> forest$powered() { throw new AssertionError(); }
}
