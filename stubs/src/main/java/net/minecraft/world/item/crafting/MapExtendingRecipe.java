// Stand-in for Minecraft's net.minecraft.world.item.crafting.MapExtendingRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class MapExtendingRecipe extends CustomRecipe {
}
