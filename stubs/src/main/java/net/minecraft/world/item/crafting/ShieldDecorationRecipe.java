// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShieldDecorationRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class ShieldDecorationRecipe extends CustomRecipe {
}
