// Stand-in for Minecraft's net.minecraft.world.item.Rarity: the rarity of an item.
package net.minecraft.world.item;

public enum Rarity {
    COMMON, UNCOMMON, RARE, EPIC
}
