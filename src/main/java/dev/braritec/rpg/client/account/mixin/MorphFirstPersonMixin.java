/*
 * Hides first-person hands and held items whenever the local player is under an active morph. The
 * check uses the client's own player, not the render state passed in.
 */
package dev.braritec.rpg.client.account.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.industry.morph.MorphRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
abstract class MorphFirstPersonMixin {
    /**
     * Cancelling at HEAD skips the whole submission of hands and items; the parameters only match
     * the target signature and are not read.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void forest$noHumanHands(float dt, PoseStack pose, SubmitNodeCollector nodes,
                                     PlayerRenderState player,
                                     FirstPersonHandsAndItemsRenderState hands,
                                     CallbackInfo ci) {
        // The client player can be null when no world is joined, so it is checked before
        // MorphRuntime is asked.
        LocalPlayer local = Minecraft.getInstance().player;
        if (local != null && MorphRuntime.active(local)) ci.cancel();
    }
}
