// Stand-in for Minecraft's net.minecraft.world.item.crafting.CustomRecipe: a special crafting recipe written in code.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CustomRecipe implements CraftingRecipe {
    public CustomRecipe() {
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Never matches here; Minecraft's special recipes each test the grid.
        return false;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return ItemStack.EMPTY;
    }

    @Override
    public RecipeSerializer<? extends CustomRecipe> getSerializer() {
        return null;
    }
}
