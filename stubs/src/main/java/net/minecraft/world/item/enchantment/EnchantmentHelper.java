// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: enchantment level look-ups on stacks.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class EnchantmentHelper {
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemInstance stack) {
        ItemEnchantments enchantments = stack.get(DataComponents.ENCHANTMENTS);
        return enchantments == null ? 0 : enchantments.getLevel(enchantment);
    }

    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) {
        return damage;
    }

    public static float processEquipmentDropChance(ServerLevel level, LivingEntity entity, DamageSource source, float chance) {
        return chance;
    }

    public static ItemStack createBook(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        m.set(instance.enchantment(), instance.level());
        book.set(DataComponents.STORED_ENCHANTMENTS, m.toImmutable());
        return book;
    }
}
