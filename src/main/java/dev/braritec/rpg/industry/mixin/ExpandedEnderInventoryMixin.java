/*
 * Doubles the personal ender chest container from 27 to 54 slots by rewriting the size constant
 * used in its constructor.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.inventory.PlayerEnderChestContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(PlayerEnderChestContainer.class)
abstract class ExpandedEnderInventoryMixin {

	/**
	 * Every 27 literal in the constructor is replaced, so the container is always built with 54
	 * slots.
	 */
	@ModifyConstant(method = "<init>", constant = @Constant(intValue = 27))
	private static int forest$personalStorage(int old) {
		return 54;
	}
}
