/*
 * Base for the creation screens. It leases a GUI scale before layout, releases it on removal, and
 * never pauses the game.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.client.ui.GuiScaleLease;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Base screen that leases a GUI scale giving at least 480x300 scaled pixels. */
abstract class CreationCanvas extends Screen {
    private final GuiScaleLease scale = new GuiScaleLease();
    protected CreationCanvas(Component title) { super(title); }
    @Override protected void init() {
        scale.fit((w, h) -> w >= 480 && h >= 300);
        // Width and height are re-read because the lease may have changed the scale after the
        // screen was sized.
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
    }
    @Override public boolean isPauseScreen() { return false; }
    @Override public void removed() { scale.release(); super.removed(); }
}
