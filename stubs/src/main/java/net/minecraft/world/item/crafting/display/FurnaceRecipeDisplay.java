// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.FurnaceRecipeDisplay: a furnace recipe as shown.
package net.minecraft.world.item.crafting.display;

public record FurnaceRecipeDisplay(SlotDisplay ingredient, SlotDisplay fuel, SlotDisplay result, SlotDisplay craftingStation, int duration, float experience) implements RecipeDisplay {
}
