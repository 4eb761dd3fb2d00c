/*
 * Adds a head tilt to the llama model after its normal animation, keyed on the pose byte in the
 * render state.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.model.animal.llama.LlamaModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LlamaRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Tilts the llama head back and up in pose 1 and slightly down in pose 2. */
@Mixin(LlamaModel.class)
abstract class LivingWorldLlamaModelMixin {
	@Shadow @Final private ModelPart head;

	@Inject(method = "setupAnim", at = @At("TAIL"))
	private void spitWarning(LlamaRenderState state, CallbackInfo ci) {
		byte pose = ((LivingWorldPose.RenderState)state).forest$livingRenderPose();
		if (pose == 1) {
			// These offsets are added to the animated values rather than replacing them, so head
			// movement still shows through. Pose 0, or any other value, leaves the head as
			// animated.
			head.xRot -= 0.30F;
			head.y -= 0.50F;
		} else if (pose == 2) {
			head.xRot += 0.12F;
		}
	}
}
