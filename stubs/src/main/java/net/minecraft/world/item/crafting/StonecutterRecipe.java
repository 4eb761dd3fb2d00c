// Stand-in for Minecraft's net.minecraft.world.item.crafting.StonecutterRecipe: a stonecutter recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class StonecutterRecipe implements Recipe<SingleRecipeInput> {
    private final Ingredient input;
    private final ItemStack result;

    public StonecutterRecipe(Ingredient input, ItemStack result) {
        this.input = input;
        this.result = result;
    }

    public Ingredient input() {
        return input;
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return result.copy();
    }

    /**
     * Gives null here, where the game returns its stonecutter serializer.
     */
    @Override
    public RecipeSerializer<StonecutterRecipe> getSerializer() {
        return null;
    }
}
