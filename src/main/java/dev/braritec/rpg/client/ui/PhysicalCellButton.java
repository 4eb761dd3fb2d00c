/*
 * An invisible 18 by 18 button laid over one slot cell that a screen draws itself (the slot frame,
 * the item and its tooltip stay with the screen). It only adds what a slot needs to behave like a
 * control: the vanilla translucent hover highlight, an outline while focused by keyboard or
 * controller, and a narration read from the caption supplier on every request, so it always tells
 * what pressing the cell would do right now. Cells of the player's own inventory outline in the
 * panel's dark text colour, cells of the other container in the panel's brown.
 */
package dev.braritec.rpg.client.ui;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Transparent slot-sized button whose narration follows a live caption. */
public final class PhysicalCellButton extends Button {
    /** Size of one vanilla slot, frame included. */
    private static final int SIZE = 18;

    /** True for a cell of the player's own inventory. */
    private final boolean own;
    /** Asked on every narration, never cached. */
    private final Supplier<? extends Component> caption;

    public PhysicalCellButton(int x, int y, boolean own, OnPress press, Supplier<? extends Component> caption) {
        super(x, y, SIZE, SIZE, Component.empty(), press, DEFAULT_NARRATION);
        this.own = own;
        this.caption = Objects.requireNonNull(caption);
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        Component text = caption.get();
        return Component.translatable("gui.narrate.button", text == null ? Component.empty() : text);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
        if (!active) {
            return;
        }
        int x = getX();
        int y = getY();
        // The highlight covers the 16 by 16 item area inside the slot frame, like a vanilla slot.
        if (isHovered()) {
            g.fill(x + 1, y + 1, x + SIZE - 1, y + SIZE - 1, 0x80FFFFFF);
        }
        if (isFocused()) {
            g.outline(x, y, SIZE, SIZE, own ? 0xFF303030 : 0xFF493819);
        }
    }
}
