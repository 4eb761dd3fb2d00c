/*
 * An edit box for secret codes. It marks the field as masked, so the controller keyboard shows
 * bullets instead of its value, and it keeps the value from leaving the box by other paths: copy
 * and cut shortcuts are swallowed, so the code never reaches the clipboard, and narration reads one
 * bullet per character instead of the digits. Drawing stays with the screen, which adds its own
 * masking formatter.
 */
package dev.braritec.rpg.client.ui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** EditBox whose value is never copied, cut or narrated. */
public final class PinEditBox extends EditBox {
    /** GLFW codes of the C and X keys. */
    private static final int KEY_C = 67;
    private static final int KEY_X = 88;
    /** GLFW modifier bits for Control and for the macOS Command key. */
    private static final int MOD_CONTROL = 0x2;
    private static final int MOD_SUPER = 0x8;

    public PinEditBox(Font font, int x, int y, int width, int height, Component message) {
        super(font, x, y, width, height, message);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        boolean shortcut = (event.modifiers() & (MOD_CONTROL | MOD_SUPER)) != 0;
        // Consumed without effect, so the screen does not act on the shortcut either.
        if (shortcut && (event.key() == KEY_C || event.key() == KEY_X)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        return Component.translatable("gui.narrate.editBox", getMessage(), "•".repeat(getValue().length()));
    }
}
