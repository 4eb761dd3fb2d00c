/*
 * Offsets the magma cube's stacked body slices after its own animation, using the pose byte stored
 * in the render state.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.LivingWorldPose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.slime.MagmaCubeModel;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shifts the upper magma cube slices apart in pose 1 and together in pose 2. */
@Mixin(MagmaCubeModel.class)
abstract class LivingWorldMagmaModelMixin {
	@Shadow @Final private ModelPart[] bodyCubes;

	@Inject(method = "setupAnim", at = @At("TAIL"))
	private void heatCycle(SlimeRenderState state, CallbackInfo ci) {
		byte pose = ((LivingWorldPose.RenderState)state).forest$livingRenderPose();
		if (pose == 1) {
			// Only cubes from index 3 up move, by 0.15 for each step past 2. Index 3 moves 0.15
			// and index 4 moves 0.30, while the lower three stay put.
			for (int i = 0; i < bodyCubes.length; i++) bodyCubes[i].y -= Math.max(0, i - 2) * 0.15F;
		} else if (pose == 2) {
			// The opposite sign with a smaller step of 0.08, so index 4 moves 0.16.
			for (int i = 0; i < bodyCubes.length; i++) bodyCubes[i].y += Math.max(0, i - 2) * 0.08F;
		}
	}
}
