// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeBookCategory: a recipe book tab.
package net.minecraft.world.item.crafting;

public class RecipeBookCategory {
}
