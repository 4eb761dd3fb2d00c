// Stand-in for Minecraft's AbstractSliderButton: keeps a value between 0 and 1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    /**
     * Empty here, where Minecraft declares it abstract for each slider to give.
     */
    protected void updateMessage() {
    }

    protected void applyValue() {
    }

    public void setValue(double value) {
        double old = this.value;
        this.value = Math.max(0.0, Math.min(1.0, value));
        if (old != this.value) {
            applyValue();
        }
        updateMessage();
    }
}
