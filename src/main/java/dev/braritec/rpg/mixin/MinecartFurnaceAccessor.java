/*
 * Reads the private fuel counter of a furnace minecart.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the vanilla furnace-cart fuel counter. */
@Mixin(MinecartFurnace.class)
public interface MinecartFurnaceAccessor {
	@Accessor("fuel")
	int braritecRpg$getFuel();
}
