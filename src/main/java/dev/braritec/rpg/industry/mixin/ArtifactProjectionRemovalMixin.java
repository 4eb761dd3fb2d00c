/*
 * Tells ArtifactProjection, EcosProjection and BestiaryProjection about every entity removal,
 * whatever the reason, before vanilla removes it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.artifact.ArtifactProjection;
import dev.braritec.rpg.industry.representation.BestiaryProjection;
import dev.braritec.rpg.industry.representation.EcosProjection;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class ArtifactProjectionRemovalMixin {
	@Inject(method = "remove", at = @At("HEAD"))
	private void forest$retireRitual(Entity.RemovalReason reason, CallbackInfo ci) {
		// Runs at HEAD, while the entity still holds its state.
		ArtifactProjection.removed((Entity) (Object) this);
		EcosProjection.removed((Entity) (Object) this);
		BestiaryProjection.removed((Entity) (Object) this);
	}
}
