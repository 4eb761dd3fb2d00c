/*
 * Suppresses rendering of the item in hand in GameRenderer for as long as astral mode is active.
 */
package dev.braritec.rpg.client.account.mixin;

import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.braritec.rpg.client.account.AstralClient;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class AstralHandsMixin {
    /**
     * Cancelling at HEAD skips the whole hand pass; when astral mode is inactive, vanilla hand
     * rendering runs unchanged and the parameters are never read.
     */
    @Inject(method = "renderItemInHand", at = @At("HEAD"), cancellable = true)
    private void forest$bodyKeepsTheItem(CameraRenderState camera, PlayerRenderState player, GpuTextureView texture, CallbackInfo ci) {
        if (AstralClient.active()) ci.cancel();
    }
}
