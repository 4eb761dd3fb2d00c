// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.ShapedCraftingRecipeDisplay: a shaped crafting recipe as shown.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapedCraftingRecipeDisplay(int width, int height, List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
}
