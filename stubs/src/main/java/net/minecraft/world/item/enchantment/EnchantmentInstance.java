// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentInstance: an enchantment with a level.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

public record EnchantmentInstance(Holder<Enchantment> enchantment, int level) {
}
