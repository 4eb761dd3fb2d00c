/*
 * Attaches RPG visuals to every living entity's render state. After the renderer fills the state,
 * RpgEntityVisuals.resolve computes a visual state for the entity, which is stored under
 * RpgEntityVisuals.STATE. Its boss id then decides the boss texture handed to VariantRenderData.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.creature.VariantRenderData;
import dev.braritec.rpg.client.visual.RpgEntityVisualState;
import dev.braritec.rpg.client.visual.RpgEntityVisuals;
import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
abstract class LivingEntityVisualStateMixin {
	@Inject(
		method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V",
		at = @At("TAIL")
	)
	private void braritecRpg$extractVisualState(LivingEntity entity, LivingEntityRenderState state, float tickDelta, CallbackInfo callback) {
		RpgEntityVisualState visual = RpgEntityVisuals.resolve(entity);
		// An empty boss id sets the texture to null. An id such as "golem" maps to
		// braritec_rpg:textures/entity/boss/golem.png.
		state.setData(RpgEntityVisuals.STATE, visual);
		((VariantRenderData) state).forest$bossTexture(visual.bossId().isEmpty()
				? null
				: Identifier.fromNamespaceAndPath(
				"braritec_rpg",
				"textures/entity/boss/" + visual.bossId() + ".png"));
		// The Living World pose the mob carries goes on the state the model mixins read.
		((LivingWorldPose.RenderState) state).forest$livingRenderPose(LivingWorldPose.of(entity));
	}
}
