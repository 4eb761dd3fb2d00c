// Stand-in for Minecraft's net.minecraft.world.inventory.SmithingMenu: the smithing table menu.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.SmithingRecipe;
import net.minecraft.world.item.crafting.SmithingRecipeInput;

public class SmithingMenu extends ItemCombinerMenu {
    public SmithingMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public SmithingMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.SMITHING, containerId, inventory, access, new ItemCombinerMenuSlotDefinition(3));
    }

    @Override
    public void createResult() {
        SmithingRecipeInput input = new SmithingRecipeInput(inputSlots.getItem(0), inputSlots.getItem(1), inputSlots.getItem(2));
        ItemStack result = ItemStack.EMPTY;
        if (player.level() instanceof ServerLevel level) {
            for (RecipeHolder<?> holder : level.recipeAccess().getRecipes()) {
                if (holder.value() instanceof SmithingRecipe recipe && recipe.matches(input, level)) {
                    result = recipe.assemble(input);
                    break;
                }
            }
        }
        resultSlots.setItem(0, result);
    }
}
