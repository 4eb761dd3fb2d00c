/*
 * Draws the controller overlay in screen mode after any screen finishes rendering.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerOverlay;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Glyphs are painted last so no panel of the screen can end up over them.
@Mixin(Screen.class)
abstract class ControllerScreenMixin {
    /**
     * The hook sits at the tail of the pass that also renders tooltips and subtitles, so the
     * glyphs come after those as well.
     */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("TAIL"))
    private void forest$overlay(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        ControllerOverlay.render(graphics, true);
    }
}
