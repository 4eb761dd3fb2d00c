// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantedItemInUse: an enchanted item being used, with its owner and slot.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public record EnchantedItemInUse(ItemStack itemStack, EquipmentSlot inSlot, LivingEntity owner) {
}
