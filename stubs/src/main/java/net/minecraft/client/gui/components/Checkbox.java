// Stand-in for Minecraft's Checkbox: keeps whether it is selected.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractWidget {
    private boolean selected;
    private final OnValueChange onValueChange;

    protected Checkbox(int x, int y, int width, Component message, boolean selected, OnValueChange onValueChange) {
        super(x, y, width, 17, message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static int getBoxSize(Font font) {
        return Math.max(font.lineHeight, 17);
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        selected = !selected;
        if (onValueChange != null) {
            onValueChange.onValueChange(this, selected);
        }
    }

    @FunctionalInterface
    public interface OnValueChange {
        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private int maxWidth;
        private boolean selected;
        private OnValueChange onValueChange;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
            this.maxWidth = getBoxSize(font) + 4 + font.width(message);
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Checkbox build() {
            return new Checkbox(x, y, maxWidth, message, selected, onValueChange);
        }
    }
}
