/*
 * Draws the controller overlay at the end of HUD state extraction, so it lands over the vanilla
 * HUD. The false argument marks the in-game path; the screen mixin passes true.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Draws the prompts during gameplay, when no screen is open and the HUD is shown.
@Mixin(Hud.class)
abstract class ControllerHudMixin {
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void forest$prompts(GuiGraphicsExtractor graphics, DeltaTracker delta, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // Both conditions must hold. With a screen open, the screen mixin draws the overlay
        // instead, which keeps it from being drawn twice in one frame.
        if (minecraft.gui.screen() == null && !((Hud) (Object) this).isHidden()) {
            ControllerOverlay.render(graphics, false);
        }
    }
}
