/*
 * Ties the downed state into ServerPlayer through a per-tick update, damage accounting and a death
 * notice. It also blocks dropping items, opening menus, mounting and teleporting while down.
 * Damage goes through a wrapper that first lets AuroraService veto it outright. The wrapper then
 * compares health, absorption and down state before and after the vanilla call to decide whether
 * WoundedService.damaged should hear about the hit.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.season.SeasonService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.official.aurora.AuroraService;

import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.level.portal.TeleportTransition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ServerPlayer.class, priority = 2700)
abstract class WoundedServerPlayerMixin {
	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$tick(CallbackInfo ci) {
		WoundedService.tick((ServerPlayer) (Object) this);
	}

	@WrapMethod(method = "hurtServer")
	private boolean forest$acceptedDamage(ServerLevel level, DamageSource source, float amount,
			Operation<Boolean> original) {
		ServerPlayer player = (ServerPlayer) (Object) this;
		if (AuroraService.enforcedDeparture(player)) return false;
		// These three values are taken before the original call so the comparison after it can
		// tell whether the hit changed anything.
		boolean down = WoundedService.down(player);
		float health = player.getHealth();
		float absorption = player.getAbsorptionAmount();
		boolean result = original.call(level, source, amount);
		// Worked case: with health 10 and absorption 0, the hit returns true and health drops to
		// 6, so damaged is called with down false. A hit that returns true but leaves health and
		// absorption unchanged and causes no new down state is not reported.
		if (result && (player.getHealth() < health || player.getAbsorptionAmount() < absorption
				|| (!down && WoundedService.down(player))))
			WoundedService.damaged(player, source, down);
		return result;
	}

	@Inject(method = "die", at = @At("HEAD"))
	private void forest$death(DamageSource source, CallbackInfo ci) {
		// Called at HEAD, before vanilla death handling runs, so WoundedService sees the player
		// before any of that handling.
		WoundedService.died((ServerPlayer) (Object) this);
	}

	@Inject(method = "drop(Z)V", at = @At("HEAD"), cancellable = true)
	private void forest$noDrop(boolean all, CallbackInfo ci) {
		if (WoundedService.down((ServerPlayer) (Object) this)) ci.cancel();
	}

	@Inject(method = "openMenu", at = @At("HEAD"), cancellable = true)
	private void forest$noMenu(MenuProvider menu, CallbackInfoReturnable<OptionalInt> ci) {
		if (WoundedService.down((ServerPlayer) (Object) this)) ci.setReturnValue(OptionalInt.empty());
	}

	@Inject(method = "startRiding", at = @At("HEAD"), cancellable = true)
	private void forest$noMount(Entity mount, boolean force, boolean send, CallbackInfoReturnable<Boolean> ci) {
		if (WoundedService.down((ServerPlayer) (Object) this)) ci.setReturnValue(false);
	}

	@Inject(method = "teleportTo(Lnet/minecraft/server/level/ServerLevel;DDDLjava/util/Set;FFZ)Z",
			at = @At("HEAD"), cancellable = true)
	private void forest$noTeleport(ServerLevel level, double x, double y, double z, Set<Relative> relative,
			float yaw, float pitch, boolean camera, CallbackInfoReturnable<Boolean> ci) {
		// A downed player may still be moved while SeasonService.mutating is true for them. Any
		// other teleport of a downed player is refused.
		if (WoundedService.down((ServerPlayer) (Object) this)
				&& !SeasonService.mutating((ServerPlayer) (Object) this))
			ci.setReturnValue(false);
	}

	@Inject(method = "teleport(Lnet/minecraft/world/level/portal/TeleportTransition;)Lnet/minecraft/server/level/ServerPlayer;",
			at = @At("HEAD"), cancellable = true)
	private void forest$noPortal(TeleportTransition transition, CallbackInfoReturnable<ServerPlayer> ci) {
		// Returning null reports that no teleport took place.
		if (WoundedService.down((ServerPlayer) (Object) this)) ci.setReturnValue(null);
	}
}
