// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.ShapelessCraftingRecipeDisplay: a shapeless crafting recipe as shown.
package net.minecraft.world.item.crafting.display;

import java.util.List;

public record ShapelessCraftingRecipeDisplay(List<SlotDisplay> ingredients, SlotDisplay result, SlotDisplay craftingStation) implements RecipeDisplay {
}
