// Stand-in for Minecraft's net.minecraft.world.item.crafting.FireworkStarFadeRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class FireworkStarFadeRecipe extends CustomRecipe {
}
