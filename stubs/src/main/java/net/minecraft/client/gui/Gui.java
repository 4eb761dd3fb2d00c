// Stand-in for Minecraft's in-game GUI: holds the open screen, the HUD, overlay and toasts.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;
    private Overlay overlay;

    private final net.minecraft.client.gui.components.PlayerTabOverlay tabList;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.tabList = new net.minecraft.client.gui.components.PlayerTabOverlay(minecraft);
    }

    /** The tab list, drawn while the player list key is held. */
    public net.minecraft.client.gui.components.PlayerTabOverlay getTabList() {
        return tabList;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            ScreenEvents.remove(screen).invoker().onRemove(screen);
            screen.removed();
        }
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void setPauseScreen(boolean showMenu, boolean pauseOnly) {
        setScreen(new PauseScreen(showMenu));
    }
}
