/*
 * Checks the material test StorageChestUpgradeMixin uses (StorageChestUpgrade.matches): a vanilla
 * chest takes gold ingots, other items and non-chest blocks do not match.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.storage.StorageChestUpgrade;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageChestUpgradeJobTest {

    @Test
    void chestUpgradeNeedsTheNextTierIngredient() {
        assertTrue(StorageChestUpgrade.matches(Blocks.CHEST.defaultBlockState(), new ItemStack(Items.GOLD_INGOT, 3)));
        assertFalse(StorageChestUpgrade.matches(Blocks.CHEST.defaultBlockState(), new ItemStack(Items.IRON_INGOT)));
        assertFalse(StorageChestUpgrade.matches(Blocks.BARREL.defaultBlockState(), new ItemStack(Items.GOLD_INGOT)));
    }
}
