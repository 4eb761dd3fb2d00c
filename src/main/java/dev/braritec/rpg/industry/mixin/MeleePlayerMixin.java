/*
 * Connects player melee to MeleeRuntime. Each player carries a lazily created MeleeRuntime.State.
 * An attack can be taken over by MeleeRuntime.intercept, and attack strength can be replaced by a
 * replayed value. Sweeps are limited to the greatsword family, which hits at most two targets that
 * are in line of sight. The runtime is ticked at the end of every player tick.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.weapons.MeleeActor;
import dev.braritec.rpg.industry.weapons.MeleeFamily;
import dev.braritec.rpg.industry.weapons.MeleeRuntime;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks player attacks into the melee runtime and limits sweeps by weapon family. */
@Mixin(Player.class)
abstract class MeleePlayerMixin implements MeleeActor {
	@Unique private MeleeRuntime.State forest$melee;

	public MeleeRuntime.State forest$meleeState() {
		// Created on first use, so every caller gets the same State instance for this player.
		return forest$melee == null ? forest$melee = new MeleeRuntime.State() : forest$melee;
	}

	@WrapMethod(method = "attack")
	private void forest$nativeScope(Entity target, Operation<Void> original) {
		// Skips the attack while a strike is active and clears the flag afterwards.
		MeleeRuntime.State state = forest$meleeState();
		if (state.active) return;
		// The finally block resets the flag even when the attack throws, so a failed strike cannot
		// block all later attacks.
		try { original.call(target); } finally { state.active = false; }
	}

	@Inject(method = "attack", at = @At("HEAD"), cancellable = true)
	private void forest$committedStrike(Entity target, CallbackInfo ci) {
		// When the runtime takes over the attack, the vanilla attack body does not run.
		if (MeleeRuntime.intercept((Player) (Object) this, target)) ci.cancel();
	}

	@Inject(method = "getAttackStrengthScale", at = @At("HEAD"), cancellable = true)
	private void forest$paidPreparation(float partial, CallbackInfoReturnable<Float> ci) {
		Float power = MeleeRuntime.replayStrength((Player) (Object) this);
		// A null result keeps the vanilla charge calculation.
		if (power != null) ci.setReturnValue(power);
	}

	@Inject(method = "isSweepAttack", at = @At("HEAD"), cancellable = true)
	private void forest$familySweep(boolean critical, boolean sprint, boolean charged,
			CallbackInfoReturnable<Boolean> ci) {
		MeleeFamily family = MeleeFamily.of(((Player) (Object) this).getWeaponItem());
		// Items outside any family return null and keep vanilla sweep rules; every family except
		// greatsword never sweeps.
		if (family != null && family != MeleeFamily.GREATSWORD) ci.setReturnValue(false);
	}

	@WrapOperation(method = "doSweepAttack", at = @At(value = "INVOKE",
		target = "Lnet/minecraft/world/entity/LivingEntity;hurtServer(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;F)Z"))
	private boolean forest$boundedSweep(LivingEntity target, ServerLevel level,
			DamageSource source, float damage,
			Operation<Boolean> original) {
		Player p = (Player) (Object) this;
		MeleeRuntime.State state = forest$meleeState();
		// Sweeps from non-greatsword weapons are passed through unchanged here.
		if (MeleeFamily.of(p.getWeaponItem()) != MeleeFamily.GREATSWORD) {
			return original.call(target, level, source, damage);
		}
		// A target is skipped once two sweep hits are recorded or when it is out of line of sight.
		// Only hurtServer calls that return true add to the count.
		if (state.sweepHits >= 2 || !p.hasLineOfSight(target)) return false;
		boolean hit = original.call(target, level, source, damage);
		if (hit) state.sweepHits++;
		return hit;
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$delayedStrike(CallbackInfo ci) {
		// Runs at TAIL, so MeleeRuntime sees the player state after the vanilla tick.
		MeleeRuntime.tick((Player) (Object) this);
	}
}
