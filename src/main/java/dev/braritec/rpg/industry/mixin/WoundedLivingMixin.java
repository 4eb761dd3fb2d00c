/*
 * Hooks living-entity death protection, healing and jumping for the downed state. Totem protection
 * is denied to a player who is already down. When protection otherwise fails, WoundedService.enter
 * gets a chance to put the player down instead of letting them die. Downed entities cannot heal or
 * jump.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.wounded.WoundedService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class WoundedLivingMixin {
	@Inject(method = "checkTotemDeathProtection", at = @At("HEAD"), cancellable = true)
	private void forest$noSelfRescue(DamageSource source, CallbackInfoReturnable<Boolean> ci) {
		if ((Object) this instanceof ServerPlayer player && WoundedService.down(player)) ci.setReturnValue(false);
	}

	@Inject(method = "checkTotemDeathProtection", at = @At("RETURN"), cancellable = true)
	private void forest$lastChance(DamageSource source, CallbackInfoReturnable<Boolean> ci) {
		// Worked case: a player without a totem takes lethal damage, so vanilla returns false. If
		// enter accepts the source, true is reported and vanilla treats the player as saved.
		if (!ci.getReturnValueZ() && (Object) this instanceof ServerPlayer player && WoundedService.enter(player, source))
			ci.setReturnValue(true);
	}

	@Inject(method = "heal", at = @At("HEAD"), cancellable = true)
	private void forest$noHealing(float value, CallbackInfo ci) {
		if (WoundedService.down((LivingEntity) (Object) this)) ci.cancel();
	}

	@Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
	private void forest$noJump(CallbackInfo ci) {
		if (WoundedService.down((LivingEntity) (Object) this)) ci.cancel();
	}
}
