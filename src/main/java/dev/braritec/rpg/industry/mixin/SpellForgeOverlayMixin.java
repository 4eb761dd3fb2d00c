/*
 * After any container screen draws, adds gold rules around five slots and a small sprite, but only
 * on the spell forge screen. The screen is recognised by its translatable title key. Screens whose
 * menu has a FunctionMenus definition are skipped, even when they carry that title. The shadowed
 * leftPos and topPos anchor every coordinate to the screen's top-left corner.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
abstract class SpellForgeOverlayMixin {
    @Shadow
    protected int leftPos;
    @Shadow
    protected int topPos;

    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void forest$forgeSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial, CallbackInfo callback) {
        var screen = (AbstractContainerScreen<?>) (Object) this;
        // The title must be translatable, because only a TranslatableContents exposes a key to
        // compare. A literal title with the same text never matches.
        if (FunctionMenus.definition(screen.getMenu()) != null || !(screen.getTitle().getContents() instanceof TranslatableContents title)
                || !title.getKey().equals("spell.braritec_rpg.forge_title")) {
            return;
        }
        // Slot indices are laid out on a nine-wide grid of 18-pixel cells. Slot 10 is column 1,
        // row 1, which gives x = leftPos+26 and y = topPos+36. Slot 28 is column 1, row 3, which
        // gives y = topPos+72.
        for (var slot : new int[]{10, 12, 14, 16, 28}) {
            var x = leftPos + 8 + slot % 9 * 18;
            var y = topPos + 18 + slot / 9 * 18;
            // Each slot gets a one-pixel rule just above it and one just below. The rules run from
            // x-1 to x+17, which covers the 16-pixel slot plus a pixel on each side.
            graphics.fill(x - 1, y - 1, x + 17, y, 0xFFB79A62);
            graphics.fill(x - 1, y + 16, x + 17, y + 17, 0xFFB79A62);
        }
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED,
                Identifier.fromNamespaceAndPath("braritec_rpg", "spell/form_dart"), leftPos + 116, topPos + 63, 10, 10);
    }
}
