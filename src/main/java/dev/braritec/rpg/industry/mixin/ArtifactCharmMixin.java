/*
 * Runs the charm logic for every mob at the start of its server AI step, and cancels target
 * changes the charm rules forbid.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.artifact.DungeonsArtifacts;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs the charm tick and blocks targets a charmed mob may not attack. */
@Mixin(Mob.class)
abstract class ArtifactCharmMixin {
	@Inject(method = "serverAiStep", at = @At("HEAD"))
	private void forest$charm(CallbackInfo ci) {
		DungeonsArtifacts.charmTick((Mob) (Object) this);
	}

	@Inject(
		method = "setTarget",
		at = @At("HEAD"), cancellable = true
	)
	private void forest$charmTarget(LivingEntity target, CallbackInfo ci) {
		// Clearing the target with null is never blocked.
		if (target != null && !DungeonsArtifacts.charmTargetAllowed((Mob) (Object) this, target)) ci.cancel();
	}
}
