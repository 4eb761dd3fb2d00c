// Stand-in for Minecraft's net.minecraft.world.item.crafting.FireworkRocketRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class FireworkRocketRecipe extends CustomRecipe {
}
