/*
 * Runs after the vanilla humanoid model has posed its parts each frame, and overwrites rotations
 * and offsets according to a pose byte carried by the render state. The state is cast to
 * LivingWorldPose.RenderState, so every HumanoidRenderState that reaches this model must implement
 * that interface. Because the hook runs at TAIL, the values set here replace the ones the vanilla
 * animation computed. Any pose or state that matches no branch keeps the vanilla pose untouched.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.client.renderer.entity.state.ZombieRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Posturas del mundo vivo sobre el modelo humanoide: los zombis se agachan (pose 3) o alzan
 * ambos brazos al frente (pose 5); zombis y esqueletos levantan el arma de la mano hábil
 * (poses 1 y 4), y el esqueleto en la pose 1 la lleva más baja y cruzada.
 */
@Mixin(HumanoidModel.class)
abstract class LivingWorldZombieModelMixin {

	@Shadow @Final public ModelPart rightArm;
	@Shadow @Final public ModelPart leftArm;
	@Shadow @Final public ModelPart body;
	@Shadow @Final public ModelPart head;

	@Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/HumanoidRenderState;)V",
			at = @At("TAIL"))
	private void forest$drawBack(HumanoidRenderState state, CallbackInfo ci) {
		final byte pose = ((LivingWorldPose.RenderState) state).forest$livingRenderPose();
		if (pose == 3 && state instanceof ZombieRenderState) {
			// Cuerpo inclinado y bajado junto con la cabeza; brazos algo adelantados.
			body.xRot = 0.25f;
			// Body and head drop by the same 3 units, so the head stays seated on the lowered
			// torso. The arms drop by the same amount, so they stay on the shoulders.
			body.y += 3.0F;
			head.y += 3.0F;
			rightArm.y += 3.0F;
			leftArm.y += 3.0F;
			this.rightArm.xRot = -0.4F;
			leftArm.xRot = -0.4F;
		} else if (pose == 5 && state instanceof ZombieRenderState) {
			// Ambos brazos al frente, levemente abiertos.
			rightArm.xRot = -1.6f;
			leftArm.xRot = -1.6f;
			rightArm.yRot = -0.2f;
			leftArm.yRot = 0.2f;
			body.xRot = 0.08f;
		} else if ((state instanceof ZombieRenderState || state instanceof SkeletonRenderState)
				&& (pose == 1 || pose == 4)) {
			// Arma alzada en la mano hábil; la otra mano se adelanta.
			final boolean right = state.mainArm == HumanoidArm.RIGHT;
			// mainArm picks the weapon hand. The yaw and roll signs are mirrored, so a left-handed
			// mob gets the same pose reflected: yRot 0.15 for the right hand becomes -0.15 for the
			// left.
			final ModelPart weapon = right ? rightArm : leftArm;
			final ModelPart other = right ? leftArm : rightArm;
			weapon.xRot = -2.4f;
			weapon.yRot = right ? 0.15f : -0.15f;
			weapon.zRot = right ? -0.25f : 0.25f;
			// El esqueleto en la pose 1 baja el arma y la cruza hacia el cuerpo.
			if (state instanceof SkeletonRenderState && pose == 1) {
				// These lines overwrite the three rotations written just above. The common raised
				// pose must come first, so that only the skeleton in pose 1 differs.
				weapon.xRot = -1.35f;
				weapon.yRot = right ? -1.0f : 1.0f; // pegado al cuerpo
				weapon.zRot = right ? 0.3f : -0.3f;
			}
			// The off hand is set after the skeleton override, so zombies and skeletons share the
			// same off-hand pose.
			other.xRot = -0.9f;
			other.yRot = 0f;
		}
	}
}
