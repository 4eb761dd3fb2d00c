// Stand-in for Minecraft's net.minecraft.world.item.crafting.BannerDuplicateRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class BannerDuplicateRecipe extends CustomRecipe {
}
