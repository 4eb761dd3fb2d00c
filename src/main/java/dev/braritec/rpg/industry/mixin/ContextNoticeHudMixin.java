/*
 * Draws action-bar messages that ContextNotices has marked, on the client, in place of the vanilla
 * single-line overlay. Each non-blank argument of the message's translatable contents is
 * word-wrapped to the screen width. The lines are stacked upward so that the last one sits just
 * above the item-name line. Each line gets a translucent backing and fades out during the final
 * ticks.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.ui.SurvivalHudIcons;
import dev.braritec.rpg.permissions.ContextNotices;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
abstract class ContextNoticeHudMixin {
    @Shadow private Component overlayMessageString;
    @Shadow private int overlayMessageTime;

    @Inject(method = "extractOverlayMessage", at = @At("HEAD"), cancellable = true)
    private void forest$wrap(final GuiGraphicsExtractor g, final DeltaTracker delta, final CallbackInfo ci) {
        if (!ContextNotices.marked(overlayMessageString)) return;
        // Cancelled even when the timer has run out, so vanilla never draws the raw marked
        // component.
        ci.cancel();
        if (overlayMessageTime <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        // Assumes a marked message always carries TranslatableContents; the arguments, not the
        // message itself, are the visible lines.
        TranslatableContents t = (TranslatableContents)overlayMessageString.getContents();
        // Leaves a 12-pixel margin on each side, but never wraps narrower than 80 pixels.
        int width = Math.max(80, g.guiWidth() - 24);
        java.util.ArrayList<FormattedCharSequence> lines = new java.util.ArrayList<>();
        for (Object arg : t.getArgs()) {
            Component c = arg instanceof Component component ? component : Component.literal(String.valueOf(arg));
            if (!c.getString().isBlank()) lines.addAll(font.split(c, width));
        }
        // Fades over the last 20 ticks: 10 ticks left gives 127, and 20 or more gives the full
        // 255.
        int alpha = Math.min(255, overlayMessageTime * 255 / 20);
        int bottom = SurvivalHudIcons.itemNameY(g.guiHeight() - 68) - 13;
        // Lines are 11 pixels apart. With 3 lines, top = bottom - 22, so the last line lands on
        // bottom.
        int top = bottom - (lines.size() - 1) * 11;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            int w = font.width(line), x = (g.guiWidth() - w) / 2, y = top + i * 11;
            // The background uses half the text alpha in the top byte, with black color bits.
            g.fill(x - 3, y - 1, x + w + 3, y + 10, alpha / 2 << 24);
            g.text(font, line, x, y, alpha << 24 | 0xffffff, true);
        }
    }
}
