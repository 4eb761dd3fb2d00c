// Stand-in for Minecraft's net.minecraft.world.item.enchantment.Enchantable: how enchantable an item is.
package net.minecraft.world.item.enchantment;

public record Enchantable(int value) {
}
