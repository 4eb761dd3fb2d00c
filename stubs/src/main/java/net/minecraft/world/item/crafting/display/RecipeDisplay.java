// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.RecipeDisplay: how a recipe is shown: its slots, result and station.
package net.minecraft.world.item.crafting.display;

public interface RecipeDisplay {
    SlotDisplay result();

    SlotDisplay craftingStation();
}
