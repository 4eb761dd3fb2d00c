/*
 * Scales equipment drop chances by the material of the piece, so cheap armor drops often and
 * top-tier armor rarely. The material comes from ArmorSpawnRules.material, read from the item id.
 * Only the four armor slots are scaled; hands, the body slot and items of no known material keep
 * their chance. The same percentages apply to the vanilla float chance and to the basis points of
 * generated gear.
 */
package dev.braritec.rpg.enemy.equipment;

import dev.braritec.rpg.spawn.ArmorSpawnRules;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class EnemyArmorDropPolicy {
    private EnemyArmorDropPolicy() {
    }

    /**
     * Percent of the base chance kept for a piece. For example, iron keeps 70%, so 2500 basis
     * points become 1750, and netherite keeps 15%.
     */
    static int materialPercent(ItemStack equipped, EquipmentSlot slot) {
        if (equipped.isEmpty() || slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) return 100;
        return switch (ArmorSpawnRules.material(BuiltInRegistries.ITEM.getKey(equipped.getItem()).toString())) {
            case "copper", "bronze" -> 90;
            case "iron", "steel" -> 70;
            case "diamond" -> 40;
            case "obsidian" -> 30;
            case "netherite" -> 15;
            case "resonant_obsidian" -> 10;
            default -> 100;
        };
    }

    /**
     * Basis points in 0..10,000; a negative base counts as 0.
     */
    public static int adjustedChanceBasisPoints(ItemStack equipped, EquipmentSlot slot, int baseBasisPoints) {
        long scaled = (long) Math.max(0, baseBasisPoints) * materialPercent(equipped, slot) / 100L;
        return (int) Math.min(10_000L, scaled);
    }

    /**
     * Chances above 1 are vanilla's "always drop" marker for picked-up items and are kept as they
     * are, so a player's own lost gear still comes back.
     */
    public static float adjustedVanillaChance(ItemStack equipped, EquipmentSlot slot, float vanillaChance) {
        if (!(vanillaChance > 0.0F) || vanillaChance > 1.0F) return vanillaChance;
        return vanillaChance * materialPercent(equipped, slot) / 100.0F;
    }
}
