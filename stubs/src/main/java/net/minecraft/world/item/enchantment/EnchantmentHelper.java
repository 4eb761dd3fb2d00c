// Stand-in for Minecraft's net.minecraft.world.item.enchantment.EnchantmentHelper: enchantment level look-ups on stacks.
package net.minecraft.world.item.enchantment;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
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

    /**
     * These pass-throughs hand back their input, and the fishing ones return zero, where the game
     * applies each enchantment's effects, so no enchantment changes durability, damage, knockback,
     * projectiles, charging or drop chance here.
     */
    public static int processDurabilityChange(ServerLevel level, ItemStack stack, int damage) {
        return damage;
    }

    public static float modifyDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static float modifyKnockback(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float knockback) {
        return knockback;
    }

    public static float modifyArmorEffectiveness(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float effectiveness) {
        return effectiveness;
    }

    public static float modifyFallBasedDamage(ServerLevel level, ItemStack weapon, Entity target, DamageSource source, float damage) {
        return damage;
    }

    public static int getFishingLuckBonus(ServerLevel level, ItemStack rod, Entity hook) {
        return 0;
    }

    public static float getFishingTimeReduction(ServerLevel level, ItemStack rod, Entity hook) {
        return 0.0F;
    }

    public static float modifyCrossbowChargingTime(ItemStack crossbow, LivingEntity entity, float time) {
        return time;
    }

    /** Riptide's strength: 1.5 at its first level and 0.75 more each level after; none without riptide. */
    public static float getTridentSpinAttackStrength(ItemStack trident, LivingEntity entity) {
        ItemEnchantments enchantments = trident.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
        int level = 0;
        for (Holder<Enchantment> enchantment : enchantments.keySet())
            if (enchantment.is(Enchantments.RIPTIDE)) level = Math.max(level, enchantments.getLevel(enchantment));
        return level <= 0 ? 0.0F : 1.5F + 0.75F * (level - 1);
    }

    public static int processProjectileCount(ServerLevel level, ItemStack weapon, Entity shooter, int count) {
        return count;
    }

    public static float processProjectileSpread(ServerLevel level, ItemStack weapon, Entity shooter, float spread) {
        return spread;
    }

    public static int modifyDurabilityToRepairFromXp(ServerLevel level, ItemStack stack, int durability) {
        return durability;
    }

    /**
     * Does nothing here; the game runs the weapon's projectile-spawned effects.
     */
    public static void onProjectileSpawned(ServerLevel level, ItemStack weapon, Projectile projectile, Consumer<Item> onBreak) {
    }

    /**
     * Always empty here; the game picks a random equipped item whose enchantments carry the
     * effect.
     */
    public static Optional<EnchantedItemInUse> getRandomItemWith(DataComponentType<?> effect, LivingEntity entity, Predicate<ItemStack> filter) {
        return Optional.empty();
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
