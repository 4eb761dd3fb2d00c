/*
 * Gives arrows their artifact frost behaviour. ArtifactRuntime handles the hit effect, and tagged
 * arrows show snowflake particles while flying.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.Arrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Arrow.class)
abstract class ArtifactArrowMixin {
	@Inject(method = "doPostHurtEffects", at = @At("TAIL"))
	private void forest$frost(LivingEntity target, CallbackInfo ci) {
		// Called for every arrow hit; ArtifactRuntime decides whether frost applies.
		ArtifactRuntime.frostHit((Arrow) (Object) this, target);
	}

	@Inject(method = "tick", at = @At("TAIL"))
	private void forest$frostVisible(CallbackInfo ci) {
		Arrow arrow = (Arrow) (Object) this;
		// Only arrows carrying the frost tag show particles, and only on every fifth tick.
		if (!arrow.entityTags().contains("forest_artifact_frost") || arrow.tickCount % 5 != 0) return;
		// Particles are sent from the server level so clients see them.
		if (arrow.level() instanceof ServerLevel level) {
			level.sendParticles(ParticleTypes.SNOWFLAKE, arrow.getX(), arrow.getY(), arrow.getZ(), 1, 0.08, 0.08, 0.08, 0.0);
		}
	}
}
