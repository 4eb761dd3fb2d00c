/*
 * On-screen keyboard for typing into an EditBox with a gamepad. ControllerClient opens it on a
 * screen's focused text box and then routes every button to input() while visible() holds, and
 * render() draws it over the screen. The grid has five rows of ten characters plus a sixth row of
 * three cells for space, clear and done. The selection is kept in the static row and column
 * fields, which input() moves and render() highlights.
 */
package dev.braritec.rpg.client.controller;

import dev.braritec.rpg.client.recipecatalog.CatalogPanel;
import dev.braritec.rpg.client.recipecatalog.CatalogScreenAccess;
import dev.braritec.rpg.client.ui.PinEditBox;
import dev.braritec.rpg.controller.ControllerButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class ControllerKeyboard {
    private static final String[] ROWS = {
            "1234567890", "qwertyuiop", "asdfghjklñ", "zxcvbnm,.-", "áéíóúü?!:/"
    };
    private static Screen parent;
    private static EditBox target;
    private static int row;
    private static int column;
    private static boolean capitals;
    /**
     * The nanoTime at which a held d-pad direction next repeats.
     */
    private static long repeatAt;

    public static void open(Screen screen, EditBox field) {
        parent = screen;
        target = field;
        column = 0;
        row = 0;
        capitals = false;
        repeatAt = 0L;
    }

    /**
     * The keyboard stays valid only while the target is visible and active, its screen is still
     * the current one, and the field is still reachable in that screen. Otherwise the keyboard
     * closes itself.
     */
    public static boolean visible() {
        boolean current = target != null && target.visible && target.active
                && parent == Minecraft.getInstance().gui.screen()
                && contains(parent, target, 0);
        if (!current && target != null) close();
        return current;
    }

    /**
     * A catalogue panel's text field is matched before the visibility check, and the search stops
     * below 16 levels.
     */
    private static boolean contains(ContainerEventHandler container, EditBox field, int depth) {
        if (depth > 16) return false;
        if (container instanceof CatalogScreenAccess access) {
            CatalogPanel panel = access.forest$visibleCatalogue();
            if (panel != null && panel.controllerText() == field) return true;
        }
        if (container instanceof AbstractWidget widget && (!widget.visible || !widget.active)) return false;
        for (GuiEventListener child : container.children()) {
            if (child == field) return true;
            if (child instanceof ContainerEventHandler nested && contains(nested, field, depth + 1)) {
                return true;
            }
        }
        return false;
    }

    public static void close() { target = null; parent = null; }

    public static void input(long held, long pressed, long now) {
        if (!visible()) {
            close();
            return;
        }
        if (has(pressed, ControllerButton.B) || has(pressed, ControllerButton.VIEW)) {
            close();
            return;
        }
        long arrows = ControllerButton.UP.mask() | ControllerButton.DOWN.mask()
                | ControllerButton.LEFT.mask() | ControllerButton.RIGHT.mask();
        if ((held & arrows) != 0 && ((pressed & arrows) != 0 || now >= repeatAt)) {
            // Vertical moves wrap across all six rows, so UP from row 0 reaches row 5.
            if (has(held, ControllerButton.UP)) row = Math.floorMod(row - 1, 6);
            if (has(held, ControllerButton.DOWN)) row = (row + 1) % 6;
            if (has(held, ControllerButton.LEFT)) column = Math.floorMod(column - 1, row == 5 ? 3 : 10);
            if (has(held, ControllerButton.RIGHT)) column = (column + 1) % (row == 5 ? 3 : 10);
            // The row changes first, so moving down from row 4 column 7 onto the three-cell row
            // clamps the column to 2.
            column = Math.min(column, row == 5 ? 2 : 9);
            // Uses the same timing as menu navigation: 350 ms after a fresh press, then every 140
            // ms.
            repeatAt = now + ((pressed & arrows) != 0 ? 350_000_000L : 140_000_000L);
        }
        if (has(pressed, ControllerButton.X)) capitals = !capitals;
        // Backspace
        if (has(pressed, ControllerButton.Y)) target.keyPressed(new KeyEvent(42, 8, 0));
        // Left and right arrow keys
        if (has(pressed, ControllerButton.LB)) target.keyPressed(new KeyEvent(80, 1073741904, 0));
        if (has(pressed, ControllerButton.RB)) target.keyPressed(new KeyEvent(79, 1073741903, 0));
        if (has(pressed, ControllerButton.A)) {
            // On the sixth row, column 0 types a space, column 1 clears the field and column 2
            // closes the keyboard.
            if (row == 5) {
                if (column == 0) target.charTyped(new CharacterEvent(' '));
                else if (column == 1) target.setValue("");
                else close();
            } else {
                char c = ROWS[row].charAt(column);
                target.charTyped(new CharacterEvent(capitals ? Character.toUpperCase(c) : c));
            }
        }
        if (has(pressed, ControllerButton.MENU)) {
            // Closing before sending Enter means the keyboard no longer claims input when the
            // screen reacts.
            close();
            parentKeyEnter();
        }
    }

    private static void parentKeyEnter() {
        Screen s = Minecraft.getInstance().gui.screen();
        // Enter
        if (s != null) s.keyPressed(new KeyEvent(40, 13, 0));
    }

    private static boolean has(long bits, ControllerButton button) { return (bits & button.mask()) != 0; }

    /**
     * Cells are at most 24 units wide and sized so ten fit with 12 units to spare. For example, a
     * 200-wide GUI gives 18-unit cells starting at x 10. The grid ends 42 units above the bottom
     * but never starts above y 4.
     */
    public static void render(GuiGraphicsExtractor g) {
        if (!visible()) return;
        Minecraft mc = Minecraft.getInstance();
        int cell = Math.min(24, (g.guiWidth() - 12) / 10);
        int w = cell * 10;
        int x = (g.guiWidth() - w) / 2;
        int y = Math.max(4, g.guiHeight() - cell * 6 - 42);
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0x90000000);
        g.fill(x - 4, y - 16, x + w + 4, y + cell * 6 + 18, 0xf0182029);
        // A PinEditBox shows one bullet per character instead of its value.
        String shown = target instanceof PinEditBox ? "•".repeat(target.getValue().length()) : target.getValue();
        g.text(mc.font, mc.font.plainSubstrByWidth(shown, w), x, y - 12, 0xffffffff, true);
        for (int r = 0; r < 6; r++) {
            for (int c = 0; c < (r == 5 ? 3 : 10); c++) {
                // The three cells of the last row split the full grid width between them.
                int cw = r == 5 ? w / 3 : cell;
                int px = x + c * cw, py = y + r * cell;
                boolean selected = r == row && c == column;
                g.fill(px + 1, py + 1, px + cw - 1, py + cell - 1, selected ? 0xff337f77 : 0xff37434e);
                String label = r == 5 ? text(new String[]{"space", "clear", "done"}[c])
                        : String.valueOf(capitals ? Character.toUpperCase(ROWS[r].charAt(c)) : ROWS[r].charAt(c));
                g.centeredText(mc.font, label, px + cw / 2, py + (cell - 8) / 2, 0xffffffff);
            }
        }
        g.text(mc.font, mc.font.plainSubstrByWidth(text("controls"), w), x, y + cell * 6 + 4, 0xffffffff, true);
    }

    private static String text(String key) {
        return Component.translatable("progress.braritec_rpg.keyboard." + key).getString();
    }

    private ControllerKeyboard() {
    }
}
