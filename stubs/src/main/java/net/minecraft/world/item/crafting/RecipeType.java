// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: a recipe type.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Unlike the game, these types are never added to a registry; simple only gives each one its
     * id as toString.
     */
    RecipeType<CraftingRecipe> CRAFTING = simple("crafting");
    RecipeType<BrewingRecipe> BREWING = simple("brewing");
    RecipeType<SmeltingRecipe> SMELTING = simple("smelting");

    static <T extends Recipe<?>> RecipeType<T> simple(String id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id;
            }
        };
    }
}
