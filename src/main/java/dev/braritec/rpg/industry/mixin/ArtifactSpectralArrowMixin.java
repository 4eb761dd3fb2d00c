/*
 * Hooks spectral arrows in two places: a hit hands the arrow and its target to
 * ArtifactRuntime.frostHit, and an arrow tagged "forest_artifact_frost" shows a snowflake trail
 * while it flies.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.SpectralArrow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpectralArrow.class)
abstract class ArtifactSpectralArrowMixin {
    /**
     * Runs at TAIL, after the vanilla post-hurt effects have already been applied to the target.
     */
    @Inject(method = "doPostHurtEffects", at = @At("TAIL"))
    private void forest$frost(LivingEntity target, CallbackInfo ci) {
        ArtifactRuntime.frostHit((SpectralArrow) (Object) this, target);
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$frostVisible(CallbackInfo ci) {
        SpectralArrow arrow = (SpectralArrow) (Object) this;
        // Particles go out only every 5th tick (tickCount 0, 5, 10…) and only from the server copy
        // of the arrow; each burst is one flake with 0.08 spread per axis and zero speed.
        if (!arrow.entityTags().contains("forest_artifact_frost") || arrow.tickCount % 5 != 0
                || !(arrow.level() instanceof ServerLevel level)) return;
        level.sendParticles(ParticleTypes.SNOWFLAKE, arrow.getX(), arrow.getY(), arrow.getZ(),
                1, 0.08, 0.08, 0.08, 0.0);
    }
}
