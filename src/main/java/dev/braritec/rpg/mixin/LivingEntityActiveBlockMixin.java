/*
 * Runs after LivingEntity.applyItemBlocking and, for server players only, replaces its result with
 * the one ActiveCombatService.afterVanillaBlock returns. This is how parries decide their outcome
 * after vanilla shield blocking.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.combat.ActiveCombatService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Resolves parries after vanilla item blocking for server players. */
@Mixin(LivingEntity.class)
abstract class LivingEntityActiveBlockMixin {
	@Inject(
		method = "applyItemBlocking",
		at = @At("RETURN"),
		cancellable = true
	)
	private void braritecRpg$resolveParry(
		ServerLevel level,
		DamageSource source,
		float amount,
		CallbackInfoReturnable<Float> callback
	) {
		// getReturnValueF is the float vanilla blocking returned. It is passed on with the
		// incoming amount, so the service sees both the raw and the vanilla-processed value.
		// Non-player entities keep the vanilla result.
		if ((Object) this instanceof ServerPlayer player) callback.setReturnValue(
			ActiveCombatService.afterVanillaBlock(player, source, amount, callback.getReturnValueF())
		);
	}
}
