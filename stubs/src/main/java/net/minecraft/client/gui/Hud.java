// Stand-in for Minecraft's HUD: whether it is hidden, and what it drew last.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class Hud {
    private boolean hidden;
    private Component overlayMessageString;
    private int overlayMessageTime;

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (!hidden) {
            extractOverlayMessage(graphics, deltaTracker);
        }
    }

    private void extractOverlayMessage(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        if (overlayMessageString != null && overlayMessageTime > 0) {
            graphics.centeredText(Minecraft.getInstance().font, overlayMessageString, graphics.guiWidth() / 2, graphics.guiHeight() - 68, -1);
        }
    }
}
