// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmithingRecipe: a smithing table recipe.
package net.minecraft.world.item.crafting;

import java.util.Optional;

public interface SmithingRecipe extends Recipe<SmithingRecipeInput> {
    /**
     * Here this and additionIngredient default to empty; the game declares both abstract.
     */
    default Optional<Ingredient> templateIngredient() {
        return Optional.empty();
    }

    Ingredient baseIngredient();

    default Optional<Ingredient> additionIngredient() {
        return Optional.empty();
    }
}
