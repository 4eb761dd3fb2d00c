/*
 * Runs terrain colour blending on each block quad once vanilla has prepared its lighting, covering
 * both the smooth and flat lighting paths. The world, position, state, quad and output instance
 * are passed on to TerrainBlendClient.apply without change.
 */
package dev.braritec.rpg.mixin.client;

import com.mojang.blaze3d.vertex.QuadInstance;

import dev.braritec.rpg.client.terrain.TerrainBlendClient;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockModelLighter;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies terrain colour blending to each quad after vanilla has prepared its
 * ambient-occlusion or flat lighting.
 */
@Mixin(BlockModelLighter.class)
abstract class BlockModelLighterTerrainBlendMixin {

    /**
     * Runs at TAIL so the blend acts on the quad colours after vanilla's lighting step has filled
     * them.
     */
    @Inject(method = "prepareQuadAmbientOcclusion", at = @At("TAIL"))
    private void braritecRpg$blendAmbient(
            BlockAndTintGetter level, BlockState state, BlockPos position, BakedQuad quad,
            QuadInstance quadInstance, CallbackInfo ci) {
        TerrainBlendClient.apply(level, position, state, quad, quadInstance);
    }

    /**
     * Flat-lighting counterpart, and the light value it receives is not forwarded.
     */
    @Inject(method = "prepareQuadFlat", at = @At("TAIL"))
    private void braritecRpg$blendFlat(
            BlockAndTintGetter level, BlockState state, BlockPos position, int lightCoords,
            BakedQuad quad, QuadInstance quadInstance, CallbackInfo ci) {
        TerrainBlendClient.apply(level, position, state, quad, quadInstance);
    }
}
