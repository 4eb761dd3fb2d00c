// Stand-in for Minecraft's AbstractRecipeBookScreen: a container screen with a recipe book.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.RecipeBookMenu;

public class AbstractRecipeBookScreen<T extends RecipeBookMenu> extends AbstractContainerScreen<T> {
    public AbstractRecipeBookScreen(T menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }
}
