/*
 * Passes every packed light value that the block model lighting cache returns through
 * DynamicLightClient.boostPacked for that position. Block models therefore see the boosted light
 * wherever they read light through this cache.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.dynamiclight.DynamicLightClient;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adds dynamic light to the light coordinates returned by the block lighting cache.
 */
@Mixin(targets = "net.minecraft.client.renderer.block.BlockModelLighter$Cache")
abstract class BlockModelLighterCacheMixin {
    @Inject(
            method = "getLightCoords",
            at = @At("RETURN"),
            cancellable = true)
    private void braritecRpg$applyHeldLight(
            BlockState state,
            BlockAndTintGetter level,
            BlockPos position,
            CallbackInfoReturnable<Integer> cir) {
        // Replaces the return value with one derived from vanilla's result, so the cache's own
        // lookup still runs first.
        cir.setReturnValue(DynamicLightClient.boostPacked(position, cir.getReturnValue()));
    }
}
