// Stand-in for Minecraft's MultiLineEditBox: keeps its text.
package net.minecraft.client.gui.components;

import java.util.Arrays;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/**
 * Text changes only through setValue, since typing is not handled here, unlike the game's, which
 * edits as keys are typed.
 */
public class MultiLineEditBox extends AbstractWidget {
    private String value = "";
    private int characterLimit = Integer.MAX_VALUE;
    private int lineLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener;

    protected MultiLineEditBox(int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String next = value == null ? "" : value;
        next = next.length() > characterLimit ? next.substring(0, characterLimit) : next;
        String[] lines = next.split("\n", -1);
        if (lines.length > lineLimit) {
            next = String.join("\n", Arrays.copyOf(lines, lineLimit));
        }
        this.value = next;
        if (valueListener != null) {
            valueListener.accept(this.value);
        }
    }

    public void setCharacterLimit(int limit) {
        this.characterLimit = limit;
    }

    public void setLineLimit(int lineLimit) {
        this.lineLimit = lineLimit;
    }

    public void setValueListener(Consumer<String> listener) {
        this.valueListener = listener;
    }

    public static class Builder {
        private int x;
        private int y;
        private Component placeholder = Component.empty();

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            // The placeholder and font are dropped, so nothing is shown when the text is empty.
            return new MultiLineEditBox(x, y, width, height, placeholder, message);
        }
    }
}
