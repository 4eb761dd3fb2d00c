// Stand-in for Minecraft's net.minecraft.world.item.crafting.SmeltingRecipe: a furnace recipe: one input smelted into a result.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public class SmeltingRecipe extends AbstractCookingRecipe {
    public SmeltingRecipe(Ingredient input, ItemStack result, float experience, int cookingTime) {
        super(input, result, experience, cookingTime);
    }

    @Override
    public RecipeSerializer<SmeltingRecipe> getSerializer() {
        // Null here; Minecraft returns the smelting serializer.
        return null;
    }

    /** Shown as its ingredient, fuel and result at a furnace. */
    @Override
    public java.util.List<net.minecraft.world.item.crafting.display.RecipeDisplay> display() {
        // Shows an empty fuel slot, unlike Minecraft, which shows any fuel.
        return java.util.List.of(new net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay(input().display(),
                net.minecraft.world.item.crafting.display.SlotDisplay.Empty.INSTANCE,
                new net.minecraft.world.item.crafting.display.SlotDisplay.ItemStackSlotDisplay(net.minecraft.world.item.ItemStackTemplate.fromNonEmptyStack(assemble(null))),
                new net.minecraft.world.item.crafting.display.SlotDisplay.ItemSlotDisplay(net.minecraft.world.item.Items.FURNACE), cookingTime(), experience()));
    }

    @Override
    public RecipeType<SmeltingRecipe> getType() {
        return RecipeType.SMELTING;
    }
}
