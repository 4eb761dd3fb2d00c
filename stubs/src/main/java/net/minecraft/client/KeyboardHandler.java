// Stand-in for Minecraft's KeyboardHandler: keeps the clipboard and passes keys to the open screen, or else to the key mappings bound to them.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    /**
     * A plain field here, while Minecraft reads and writes the system clipboard.
     */
    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    /**
     * The handle is ignored here, while Minecraft acts only on keys from its own window.
     */
    public void keyPress(long handle, int action, KeyEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == 0) {
                screen.keyReleased(event);
            } else {
                screen.keyPressed(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.KEYBOARD.getOrCreate(event.key());
        KeyMapping.set(key, action != 0);
        if (action == 1) {
            KeyMapping.click(key);
        }
    }

    public void charTyped(long handle, CharacterEvent event) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.charTyped(event);
        }
    }
}
