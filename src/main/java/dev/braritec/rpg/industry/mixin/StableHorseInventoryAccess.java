/*
 * Accessor that exposes the private inventory container of AbstractHorse under the name
 * forest$cargo.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractHorse.class)
public interface StableHorseInventoryAccess {
    @Accessor("inventory")
    SimpleContainer forest$cargo();
}
