/*
 * Rears the spider up after its normal animation when the render state's pose is 1. Other poses
 * leave the model untouched.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.spider.SpiderModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In pose 1, the spider lifts its front legs and head. */
@Mixin(SpiderModel.class)
abstract class LivingWorldSpiderModelMixin {
	@Shadow @Final private ModelPart rightFrontLeg;
	@Shadow @Final private ModelPart leftFrontLeg;
	@Shadow @Final private ModelPart head;

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)V", at = @At("TAIL"))
	private void forest$rearUp(LivingEntityRenderState state, CallbackInfo ci) {
		if (((LivingWorldPose.RenderState)state).forest$livingRenderPose() != 1) return;
		// The front legs get mirrored yaw and roll, assigned outright, so their walking swing is
		// replaced while the other legs keep animating.
		rightFrontLeg.yRot = -0.65F;
		leftFrontLeg.yRot = 0.65F;
		rightFrontLeg.zRot = 0.70F;
		leftFrontLeg.zRot = -0.70F;
		// The head pitch is also assigned outright, discarding any pitch setupAnim gave it.
		head.xRot = -0.20F;
	}
}
