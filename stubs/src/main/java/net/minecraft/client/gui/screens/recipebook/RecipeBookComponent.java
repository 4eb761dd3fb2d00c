// Stand-in for Minecraft's RecipeBookComponent.
package net.minecraft.client.gui.screens.recipebook;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.world.inventory.RecipeBookMenu;

public class RecipeBookComponent<T extends RecipeBookMenu> implements GuiEventListener {
    protected final T menu;
    private boolean focused;
    private boolean visible;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public RecipeBookComponent(T menu) {
        this.menu = menu;
    }

    @Override
    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }
}
