/*
 * Tints block quads by coloured light as the Indigo renderer transforms them. After transform
 * returns, a kept quad with a known position and block state has its colour multiplied by the tint
 * from ColoredLightClient.tintAt. Each tint that is actually applied is then recorded.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.dynamiclight.ColoredLightClient;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl", remap = false)
abstract class IndigoBlockRendererColoredLightMixin {
	@Shadow private BlockPos pos;
	@Shadow private BlockState blockState;

	@Inject(method = "transform(Lnet/fabricmc/fabric/api/client/renderer/v1/mesh/MutableQuadView;)Z", at = @At("RETURN"))
	private void braritecRpg$applyColoredLight(MutableQuadView quad, CallbackInfoReturnable<Boolean> cir) {
		// A false return means the quad is discarded, so it is neither tinted nor recorded.
		if (!cir.getReturnValueZ() || pos == null || blockState == null) return;
		int tint = ColoredLightClient.tintAt(pos, blockState);
		// Opaque white multiplies to no change, so it is skipped and not recorded.
		if (tint == 0xFFFFFFFF) return;
		quad.multiplyColor(tint);
		ColoredLightClient.recordRenderedTint(tint);
	}
}
