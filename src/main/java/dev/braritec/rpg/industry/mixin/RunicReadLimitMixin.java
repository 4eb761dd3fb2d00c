/*
 * Clamps the result of every enchantment-level lookup into the range 0 to RunicGrades.MAX, but
 * only for enchantments that RunicGrades.vanilla accepts; all other levels pass through unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicGrades;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
abstract class RunicReadLimitMixin {
	@Inject(method = "getItemEnchantmentLevel", at = @At("RETURN"), cancellable = true)
	private static void forest$nativeCeiling(Holder<Enchantment> enchantment, ItemInstance item, CallbackInfoReturnable<Integer> cir) {
		// Running at RETURN means the final value is bounded, so a negative level becomes 0.
		if (RunicGrades.vanilla(enchantment)) cir.setReturnValue(Math.clamp(cir.getReturnValue(), 0, RunicGrades.MAX));
	}
}
