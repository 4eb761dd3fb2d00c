// Stand-in for Minecraft's net.minecraft.world.inventory.RecipeBookType: the recipe book tabs a menu belongs to.
package net.minecraft.world.inventory;

public enum RecipeBookType {
    CRAFTING, FURNACE, BLAST_FURNACE, SMOKER
}
