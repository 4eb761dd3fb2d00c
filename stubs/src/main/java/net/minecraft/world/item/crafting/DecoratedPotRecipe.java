// Stand-in for Minecraft's net.minecraft.world.item.crafting.DecoratedPotRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class DecoratedPotRecipe extends CustomRecipe {
}
