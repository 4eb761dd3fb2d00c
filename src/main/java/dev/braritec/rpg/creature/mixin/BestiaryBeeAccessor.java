/*
 * Lets callers invoke Bee's private setHasNectar on any bee by casting that bee to this interface.
 */
package dev.braritec.rpg.creature.mixin;

import net.minecraft.world.entity.animal.bee.Bee;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Expose only the private nectar writer of Bee; all behavior remains vanilla. */
@Mixin(Bee.class)
public interface BestiaryBeeAccessor {
    @Invoker("setHasNectar")
    void forest$nectar(boolean has);
}
