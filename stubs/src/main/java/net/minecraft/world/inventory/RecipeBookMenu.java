// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeBookMenu: a menu the recipe book can fill.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeBookMenu extends AbstractContainerMenu {
    public RecipeBookMenu(MenuType<?> type, int containerId) {
        super(type, containerId);
    }

    /**
     * Places nothing and always reports NOTHING; in Minecraft each menu fills its grid here.
     */
    public PostPlaceAction handlePlacement(boolean all, boolean creative, RecipeHolder<?> recipe, ServerLevel level, Inventory inventory) {
        return PostPlaceAction.NOTHING;
    }

    public void beginPlacingRecipe() {
    }

    public void finishPlacingRecipe(ServerLevel level, RecipeHolder<?> recipe) {
    }

    public RecipeBookType getRecipeBookType() {
        return RecipeBookType.CRAFTING;
    }

    public enum PostPlaceAction { NOTHING, PLACE_GHOST_RECIPE }
}
