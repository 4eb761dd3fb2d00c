// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: the recipe book category of a crafting recipe.
package net.minecraft.world.item.crafting;

public enum CraftingBookCategory {
    BUILDING, REDSTONE, EQUIPMENT, MISC
}
