// Stand-in for Minecraft's net.minecraft.world.level.block.BonemealSource
package net.minecraft.world.level.block;

public enum BonemealSource {
    ITEM, DISPENSER, NATURAL;
}
