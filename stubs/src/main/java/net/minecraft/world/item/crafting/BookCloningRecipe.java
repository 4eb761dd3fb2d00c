// Stand-in for Minecraft's net.minecraft.world.item.crafting.BookCloningRecipe: a vanilla special crafting recipe.
package net.minecraft.world.item.crafting;

public class BookCloningRecipe extends CustomRecipe {
}
