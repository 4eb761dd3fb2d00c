/*
 * Checks the drop chance MobArmorDropChanceMixin takes from EnemyArmorDropPolicy.adjustedVanillaChance:
 * armor pieces scaled by material, hands and "always drop" chances unchanged.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.enemy.equipment.EnemyArmorDropPolicy;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MobArmorDropChanceJobTest {

    @Test
    void armorChanceScaledByMaterial() {
        assertEquals(0.07f, EnemyArmorDropPolicy.adjustedVanillaChance(new ItemStack(Items.IRON_HELMET), EquipmentSlot.HEAD, 0.1f), 1e-6);
        assertEquals(0.015f, EnemyArmorDropPolicy.adjustedVanillaChance(new ItemStack(Items.NETHERITE_CHESTPLATE), EquipmentSlot.CHEST, 0.1f), 1e-6);
        assertEquals(0.1f, EnemyArmorDropPolicy.adjustedVanillaChance(new ItemStack(Items.LEATHER_BOOTS), EquipmentSlot.FEET, 0.1f), 1e-6);
    }

    @Test
    void handsAndForcedDropsKeepTheirChance() {
        assertEquals(0.1f, EnemyArmorDropPolicy.adjustedVanillaChance(new ItemStack(Items.DIAMOND_SWORD), EquipmentSlot.MAINHAND, 0.1f));
        assertEquals(2.0f, EnemyArmorDropPolicy.adjustedVanillaChance(new ItemStack(Items.DIAMOND_HELMET), EquipmentSlot.HEAD, 2.0f));
        assertEquals(0f, EnemyArmorDropPolicy.adjustedVanillaChance(new ItemStack(Items.DIAMOND_HELMET), EquipmentSlot.HEAD, 0f));
    }
}
