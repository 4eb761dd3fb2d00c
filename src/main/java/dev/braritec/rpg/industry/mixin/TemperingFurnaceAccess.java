/*
 * Exposes the furnace's remaining burn time, read through forest$temperHeat.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractFurnaceBlockEntity.class)
public interface TemperingFurnaceAccess {
   @Accessor("litTimeRemaining")
   int forest$temperHeat();
}
