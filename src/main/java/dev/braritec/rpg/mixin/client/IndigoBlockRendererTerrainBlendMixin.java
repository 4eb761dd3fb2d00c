/*
 * Lets TerrainBlendClient adjust each block quad the Indigo renderer keeps. After transform
 * returns, it receives the renderer's current level, position and block state along with the quad
 * to edit.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.terrain.TerrainBlendClient;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.fabricmc.fabric.impl.client.indigo.renderer.render.AltModelBlockRendererImpl", remap = false)
abstract class IndigoBlockRendererTerrainBlendMixin {
	@Shadow private BlockAndTintGetter level;
	@Shadow private BlockPos pos;
	@Shadow private BlockState blockState;

	@Inject(method = "transform(Lnet/fabricmc/fabric/api/client/renderer/v1/mesh/MutableQuadView;)Z", at = @At("RETURN"))
	private void braritecRpg$blendNaturalEdges(MutableQuadView quad, CallbackInfoReturnable<Boolean> cir) {
		// Skips quads that transform rejected, and any call where the renderer has no level,
		// position or block state set.
		if (!cir.getReturnValueZ() || level == null || pos == null || blockState == null) return;
		TerrainBlendClient.apply(level, pos, blockState, quad);
	}
}
