/*
 * After Player.getProjectile picks ammunition for a weapon, lets
 * ResonanceAmmunition.creativeFallback swap in different ammunition for this player.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.resonance.ResonanceAmmunition;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Applies the resonance ammunition creative fallback to the selected projectile. */
@Mixin(Player.class)
abstract class PlayerResonanceAmmoMixin {
	@Inject(
		method = "getProjectile",
		at = @At("RETURN"),
		cancellable = true
	)
	private void forest$creativeResonanceAmmo(
		ItemStack weaponStack,
		CallbackInfoReturnable<ItemStack> callback
	) {
		ItemStack result = callback.getReturnValue();
		ItemStack replacement = ResonanceAmmunition.creativeFallback(
			(Player) (Object) this,
			weaponStack,
			result
		);
		// This is a reference comparison. The return value is replaced only when the fallback
		// returns a different object. Returning the same stack leaves vanilla's choice untouched.
		if (replacement != result) callback.setReturnValue(replacement);
	}
}
