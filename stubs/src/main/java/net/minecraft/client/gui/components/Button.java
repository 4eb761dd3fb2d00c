// Stand-in for Minecraft's Button: keeps its press action; pressing calls it.
package net.minecraft.client.gui.components;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A click, or Enter, Space or keypad Enter while active and focused, runs the press action. The
 * drawing is an outline plus the bracketed message, unlike the game's Button, which draws a sprite
 * with the message centred.
 */
public class Button extends AbstractWidget {
    public static final CreateNarration DEFAULT_NARRATION = supplier -> supplier.get();
    protected final OnPress onPress;
    protected final CreateNarration createNarration;
    private BooleanSupplier overrideRenderHighlightedSprite = () -> false;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
        this.createNarration = createNarration;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void setOverrideRenderHighlightedSprite(BooleanSupplier override) {
        this.overrideRenderHighlightedSprite = override;
    }

    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
        // The outline changes colour when hovered, focused or forced by the override, where the
        // game's Button swaps to its highlighted sprite.
        graphics.outline(getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused() || overrideRenderHighlightedSprite.getAsBoolean() ? -1 : 0xFF000000);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(graphics);
        extractContents(graphics, mouseX, mouseY, partialTick);
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Component message = getMessage();
        if (message != null) {
            graphics.text(Minecraft.getInstance().font, "[" + standin.host.Printed.text(message) + "]", getX(), getY() + (getHeight() - 8) / 2, -1);
        }
    }

    public void onPress() {
        if (onPress != null) {
            onPress.onPress(this);
        }
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (isActive() && isFocused() && (event.key() == 257 || event.key() == 32 || event.key() == 335)) {
            onPress();
            return true;
        }
        return false;
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private Tooltip tooltip;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;
        private CreateNarration createNarration = DEFAULT_NARRATION;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder size(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder bounds(int x, int y, int width, int height) {
            return pos(x, y).size(width, height);
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder createNarration(CreateNarration createNarration) {
            this.createNarration = createNarration;
            return this;
        }

        public Button build() {
            Button button = new Button(x, y, width, height, message, onPress, createNarration);
            button.setTooltip(tooltip);
            return button;
        }
    }
}
