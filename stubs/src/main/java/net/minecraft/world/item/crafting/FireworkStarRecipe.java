// Stand-in for Minecraft's net.minecraft.world.item.crafting.FireworkStarRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class FireworkStarRecipe extends CustomRecipe {
}
