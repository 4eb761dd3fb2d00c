/*
 * Multiplies a coloured-light tint into a block quad's vertex colour. This happens after vanilla
 * has filled in its smooth-lit or flat-lit values, whichever path the quad took. Whenever a tint
 * is applied it is also reported through recordRenderedTint.
 */
package dev.braritec.rpg.mixin.client;

import com.mojang.blaze3d.vertex.QuadInstance;

import dev.braritec.rpg.client.dynamiclight.ColoredLightClient;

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
 * Multiplies ordinary block-model vertex colour after smooth or flat lighting has
 * already been calculated, adding a light tint without replacing vanilla AO math.
 */
@Mixin(BlockModelLighter.class)
abstract class BlockModelLighterColoredLightMixin {

    /**
     * Smooth-lighting path: runs at TAIL, so the tint scales the colours vanilla has already set.
     */
    @Inject(method = "prepareQuadAmbientOcclusion", at = @At("TAIL"))
    private void braritecRpg$applyColoredLightAmbient(
            BlockAndTintGetter level,
            BlockState state,
            BlockPos position,
            BakedQuad quad,
            QuadInstance output,
            CallbackInfo ci) {
        int rgb = ColoredLightClient.tintAt(position, state);
        // A value of -1 is the "no tint here" signal, which leaves the quad untouched and records
        // nothing.
        if (rgb == -1) {
            return;
        }
        output.multiplyColor(rgb);
        ColoredLightClient.recordRenderedTint(rgb);
    }

    /**
     * Flat-lighting path: its handling is the same as the smooth-lighting path, and the packed
     * light argument is unused.
     */
    @Inject(method = "prepareQuadFlat", at = @At("TAIL"))
    private void braritecRpg$applyColoredLightFlat(
            BlockAndTintGetter level,
            BlockState state,
            BlockPos position,
            int packedLight,
            BakedQuad quad,
            QuadInstance output,
            CallbackInfo ci) {
        int rgb = ColoredLightClient.tintAt(position, state);
        if (rgb == -1) {
            return;
        }
        output.multiplyColor(rgb);
        ColoredLightClient.recordRenderedTint(rgb);
    }
}
