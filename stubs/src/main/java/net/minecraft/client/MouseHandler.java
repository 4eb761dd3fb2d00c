// Stand-in for Minecraft's MouseHandler: keeps the pointer and passes buttons and scrolling to the open screen.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    private double scaled(double value) {
        return value / minecraft.getWindow().getGuiScale();
    }

    public void onMove(long handle, double x, double y, double dx, double dy) {
        this.xpos = x;
        this.ypos = y;
    }

    public void onButton(long handle, MouseButtonInfo button, int action) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        MouseButtonEvent event = new MouseButtonEvent(scaled(xpos), scaled(ypos), button);
        if (action == 1) {
            // Double clicks are never detected, since false is always passed; Minecraft passes
            // true for a second click soon after the first.
            screen.mouseClicked(event, false);
        } else {
            screen.mouseReleased(event);
        }
    }

    public void onScroll(long handle, double horizontal, double vertical) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(scaled(xpos), scaled(ypos), horizontal, vertical);
        }
    }
}
