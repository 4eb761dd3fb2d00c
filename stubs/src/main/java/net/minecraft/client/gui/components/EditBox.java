// Stand-in for Minecraft's EditBox: keeps its text, limit, hint and responder.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Typed characters are always appended at the end, and Backspace only drops the last one, since
 * there is no cursor or selection, unlike the game's EditBox, which edits at its cursor and
 * handles selection and clipboard keys.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;
    private boolean editable = true;
    private boolean centered;
    private int textColor = 0xFFE0E0E0;
    private final List<TextFormatter> formatters = new ArrayList<>();

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public EditBox(Font font, int width, int height, Component message) {
        this(font, 0, 0, width, height, message);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        String next = value == null ? "" : value;
        if (next.length() > maxLength) {
            next = next.substring(0, maxLength);
        }
        this.value = next;
        if (responder != null) {
            responder.accept(next);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value.substring(0, maxLength));
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
    }

    public void addFormatter(TextFormatter formatter) {
        formatters.add(formatter);
    }

    private String shown() {
        for (TextFormatter formatter : formatters) {
            FormattedCharSequence formatted = formatter.format(value, value.length());
            if (formatted != null) {
                return Font.plain(formatted);
            }
        }
        return value;
    }

    @FunctionalInterface
    public interface TextFormatter {
        FormattedCharSequence format(String value, int cursor);
    }

    public void insertText(String text) {
        if (editable) {
            setValue(value + text);
        }
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isActive() || !isFocused() || !editable) {
            return false;
        }
        insertText(Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isActive() && isFocused() && editable && event.key() == 259 && !value.isEmpty()) {
            setValue(value.substring(0, value.length() - 1));
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text, or the hint when empty, is drawn; the game's EditBox also draws its
        // border and cursor.
        String text = value.isEmpty() && hint != null ? hint.getString() : shown();
        int x = centered ? getX() + (width - font.width(text)) / 2 : getX() + 4;
        graphics.text(font, text, x, getY() + (height - 8) / 2, textColor);
    }
}
