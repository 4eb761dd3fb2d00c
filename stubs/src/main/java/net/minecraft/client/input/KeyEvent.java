// Stand-in for Minecraft's KeyEvent: a key code, scan code and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean hasShiftDown() {
        return (modifiers & 1) != 0;
    }

    public int shortcutKey() {
        return key;
    }

    public boolean isEscape() {
        return key == 256;
    }

    public boolean isConfirmation() {
        return key == 257 || key == 32 || key == 335;
    }

    public boolean isCycleFocus() {
        return key == 258;
    }

    public boolean isLeft() {
        return key == 263;
    }

    public boolean isRight() {
        return key == 262;
    }
}
