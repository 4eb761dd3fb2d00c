// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealSource: what applied bone meal.
package net.minecraft.world.level.block;

public enum BonemealSource {
    ITEM, DISPENSER, NATURAL;
}
