// Stand-in for Minecraft's net.minecraft.world.item.crafting.RepairItemRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class RepairItemRecipe extends CustomRecipe {
}
