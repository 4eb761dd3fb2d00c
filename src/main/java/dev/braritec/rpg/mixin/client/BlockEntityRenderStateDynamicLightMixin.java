/*
 * Raises the packed light value that a block entity's render state carries, using dynamic light at
 * that block position. The render state then holds the boosted value when it is drawn.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.dynamiclight.DynamicLightClient;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Boosts the light coordinates extracted for a block entity with dynamic light.
 */
@Mixin(BlockEntityRenderState.class)
abstract class BlockEntityRenderStateDynamicLightMixin {
    /**
     * The hook runs at TAIL, after extractBase has filled in blockPos and lightCoords, so the
     * boost starts from the vanilla light value instead of being overwritten by it.
     */
    @Inject(method = "extractBase", at = @At("TAIL"))
    private static void braritecRpg$applyHeldLight(
            BlockEntity blockEntity,
            BlockEntityRenderState state,
            ModelFeatureRenderer.CrumblingOverlay breakProgress,
            CallbackInfo ci) {
        state.lightCoords = DynamicLightClient.boostPacked(state.blockPos, state.lightCoords);
    }
}
