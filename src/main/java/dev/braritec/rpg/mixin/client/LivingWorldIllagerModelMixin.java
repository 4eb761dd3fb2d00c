/*
 * Reposes the illager model after its own animation has run, but only when the render state
 * carries pose 1 as stored by the render state mixin. Which arm lifts depends on the main arm in
 * the state.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** In pose 1, shows separate arms and raises the main-hand arm overhead. */
@Mixin(IllagerModel.class)
abstract class LivingWorldIllagerModelMixin {
	@Shadow @Final private ModelPart rightArm;
	@Shadow @Final private ModelPart leftArm;
	@Shadow @Final private ModelPart arms;

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/IllagerRenderState;)V", at = @At("TAIL"))
	private void forest$raisedAxe(IllagerRenderState state, CallbackInfo ci) {
		if (((LivingWorldPose.RenderState)state).forest$livingRenderPose() != 1) return;
		// The combined arms part is hidden and the two separate arms are shown, or the raised arm
		// would not appear.
		arms.visible = false;
		rightArm.visible = true;
		leftArm.visible = true;
		ModelPart weapon = state.mainArm == HumanoidArm.RIGHT ? rightArm : leftArm;
		ModelPart other = state.mainArm == HumanoidArm.RIGHT ? leftArm : rightArm;
		// Angles are assigned outright, overriding whatever setupAnim chose; -2.65 radians swings
		// the arm up past the head.
		weapon.xRot = -2.65F;
		weapon.yRot = 0.0F;
		// The roll is mirrored by side, so left- and right-handed illagers pose as mirror images.
		weapon.zRot = state.mainArm == HumanoidArm.RIGHT ? -0.20F : 0.20F;
		// The other arm only tips slightly forward.
		other.xRot = -0.25F;
	}
}
