/*
 * Guards entities while MorphRuntime reports a player as morphed: such players cannot mount
 * vehicles or use portals. Every server player is passed to MorphRuntime.leave when removed.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.morph.MorphRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Blocks riding and portals for morphed players and notifies the morph runtime on removal. */
@Mixin(Entity.class)
abstract class MorphEntityGuardsMixin {
	@Inject(method = "startRiding(Lnet/minecraft/world/entity/Entity;ZZ)Z",
		at = @At("HEAD"), cancellable = true)
	private void forest$noVehicle(Entity vehicle, boolean force, boolean event,
			CallbackInfoReturnable<Boolean> ci) {
		// Checked on every entity, but only players that are currently morphed are refused; forced
		// mounts are refused as well.
		if ((Object) this instanceof Player p && MorphRuntime.active(p)) ci.setReturnValue(false);
	}

	@Inject(method = "canUsePortal", at = @At("HEAD"), cancellable = true)
	private void forest$noPortal(boolean passengers, CallbackInfoReturnable<Boolean> ci) {
		if ((Object) this instanceof Player p && MorphRuntime.active(p)) ci.setReturnValue(false);
	}

	@Inject(method = "remove", at = @At("HEAD"))
	private void forest$leave(Entity.RemovalReason reason, CallbackInfo ci) {
		// Runs at HEAD for any removal reason and for every server player, before vanilla removal
		// logic.
		if ((Object) this instanceof ServerPlayer p) MorphRuntime.leave(p);
	}
}
