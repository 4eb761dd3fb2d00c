/*
 * Works out what salvaging a worn tool or armor piece gives back. It reads the material and the
 * piece type from the item's registry id. It always pays out one ingot, one nugget or nothing,
 * based on the durability left.
 */
package dev.braritec.rpg.settlement.workshop;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/** Salvage is deliberately lossy. */
public final class RecoveryRules {
    /**
     * Ingot cost per piece type, keyed by the id text after the last underscore.
     */
    private static final Map<String, Integer> PARTS = Map.of("sword", 2, "pickaxe", 3, "axe", 3, "shovel", 1,
        "hoe", 2, "helmet", 5, "chestplate", 8, "leggings", 7, "boots", 4);
    private record Material(String unit, String small, int units) {}
    /**
     * Keyed by the id text before the last underscore; units is how many small pieces make one
     * unit, and an empty small id means there is no fractional payout.
     */
    private static final Map<String, Material> MATERIALS = Map.of(
        "minecraft:copper", new Material("minecraft:copper_ingot", "minecraft:copper_nugget", 9),
        "minecraft:iron", new Material("minecraft:iron_ingot", "minecraft:iron_nugget", 9),
        "minecraft:golden", new Material("minecraft:gold_ingot", "minecraft:gold_nugget", 9),
        "minecraft:diamond", new Material("minecraft:diamond", "", 1),
        "braritec_rpg:bronze", new Material("braritec_rpg:bronze_ingot", "", 1),
        "braritec_rpg:steel", new Material("braritec_rpg:steel_ingot", "", 1),
        "minecraft:netherite", new Material("minecraft:diamond", "", 1),
        "braritec_rpg:obsidian", new Material("minecraft:diamond", "", 1),
        "braritec_rpg:resonant_obsidian", new Material("minecraft:diamond", "", 1));

    public static boolean cursed(ItemStack stack) {
        return EnchantmentHelper.getEnchantmentsForCrafting(stack).keySet().stream().anyMatch(e -> e.is(EnchantmentTags.CURSE));
    }

    /** A bounded fraction of crafting cost based on the preserved durability fraction. */
    public static ItemStack result(ItemStack base, ItemStack addition) {
        // Only a single damageable, uncursed stack with an empty second slot and no stored
        // contents can be salvaged.
        if (base.isEmpty() || base.getCount() != 1 || !addition.isEmpty() || !base.isDamageableItem()
            || base.getMaxDamage() <= 0 || cursed(base) || base.has(DataComponents.CONTAINER)
            || base.has(DataComponents.BUNDLE_CONTENTS)) return ItemStack.EMPTY;
        String id = BuiltInRegistries.ITEM.getKey(base.getItem()).toString();
        int split = id.lastIndexOf('_');
        if (split < 0) return ItemStack.EMPTY;
        Material material = MATERIALS.get(id.substring(0, split));
        Integer parts = PARTS.get(id.substring(split + 1));
        if (material == null || parts == null) return ItemStack.EMPTY;
        long remaining = Math.max(0, base.getMaxDamage() - base.getDamageValue());
        // Counts small pieces for a quarter of the crafting cost, scaled by the durability left.
        // For an iron chestplate (8 parts, 9 units) at half durability this is 72 / 8 = 9, enough
        // for an ingot; at a quarter left it is 4, so one nugget.
        long budget = parts * (long) material.units * remaining / (4L * base.getMaxDamage());
        // Materials with one unit and no small piece give nothing once the budget rounds down to
        // 0.
        String outputId = budget >= material.units ? material.unit : budget > 0 ? material.small : "";
        if (outputId.isEmpty()) return ItemStack.EMPTY;
        Item output = BuiltInRegistries.ITEM.getValue(Identifier.parse(outputId));
        if (output == Items.AIR) return ItemStack.EMPTY;
        return new ItemStack(output);
    }

    private RecoveryRules() {}
}
