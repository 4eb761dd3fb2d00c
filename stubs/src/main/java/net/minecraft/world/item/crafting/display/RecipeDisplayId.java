// Stand-in for Minecraft's net.minecraft.world.item.crafting.display.RecipeDisplayId: the number a recipe display is sent under.
package net.minecraft.world.item.crafting.display;

public record RecipeDisplayId(int index) {
}
