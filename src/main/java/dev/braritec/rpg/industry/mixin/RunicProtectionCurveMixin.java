/*
 * Replaces vanilla's magic-absorption curve once protection exceeds 20, taking the denominator
 * from the PvP or the general rule depending on RunicCombat.pvpDefence.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.world.damagesource.CombatRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CombatRules.class)
abstract class RunicProtectionCurveMixin {
	@Inject(method = "getDamageAfterMagicAbsorb", at = @At("HEAD"), cancellable = true)
	private static void forest$highProtection(float damage, float protection, CallbackInfoReturnable<Float> cir) {
		// Non-finite protection, or protection of 20 or less, falls through to vanilla. Above 20
		// the result starts from 0.2 of the damage and shrinks further: protection 30 with a
		// denominator of 10 leaves 0.1 of the damage.
		if (Float.isFinite(protection) && protection > 20)
			cir.setReturnValue((float) (damage * 0.2 / (1 + (protection - 20) / (RunicCombat.pvpDefence() ? RunicArtRules.get().pvpHighProtectionDenominator() : RunicArtRules.get().highProtectionDenominator()))));
	}
}
