// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeAccess: where recipes are looked up.
package net.minecraft.world.item.crafting;

public interface RecipeAccess {
}
