// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe: a crafting table recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    default CraftingBookCategory category() {
        return CraftingBookCategory.MISC;
    }

    /**
     * Always all empty here, unlike Minecraft, which keeps crafting remainders.
     */
    default NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        return NonNullList.withSize(input.size(), ItemStack.EMPTY);
    }

    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }
}
