/*
 * Checks the tiered chests: a vanilla chest upgraded in place with gold keeps its contents and costs
 * eight ingots, too few ingots are refused, and the upgraded chest opens a four-row storage menu.
 */
package dev.braritec.rpg.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class StorageChestUpgradeTest {
    /**
     * The same fixed position is used for setup, the checks and cleanup.
     */
    private static final BlockPos CHEST = new BlockPos(1240, 100, 1240);

    @Test
    void goldUpgradeKeepsContentsAndOpensAFourRowMenu() {
        var player = TestServer.host().player();
        var level = player.level();
        try {
            level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            ((ChestBlockEntity) level.getBlockEntity(CHEST)).setItem(0, new ItemStack(Items.DIRT, 5));
            ItemStack few = new ItemStack(Items.GOLD_INGOT, 7);
            // Seven gold ingots are one short of the eight needed, so the upgrade gives FAIL.
            assertEquals(InteractionResult.FAIL, StorageChestUpgrade.upgrade(player, CHEST, few));
            // Iron is not taken as payment here, and the answer is PASS, not FAIL.
            assertEquals(InteractionResult.PASS, StorageChestUpgrade.upgrade(player, CHEST, new ItemStack(Items.IRON_INGOT, 64)));
            ItemStack gold = new ItemStack(Items.GOLD_INGOT, 10);
            assertEquals(InteractionResult.SUCCESS, StorageChestUpgrade.upgrade(player, CHEST, gold));
            // Ten ingots minus the eight spent leave two.
            assertEquals(2, gold.getCount());
            var state = level.getBlockState(CHEST);
            assertEquals(StorageChestTier.GOLD, ((StorageChestBlock) state.getBlock()).tier());
            assertEquals(5, ((StorageChestBlockEntity) level.getBlockEntity(CHEST)).getItem(0).getCount());
            player.openMenu(state.getMenuProvider(level, CHEST));
            assertInstanceOf(StorageChestMenu.class, player.containerMenu);
            // The 36 player inventory slots are subtracted, which leaves 36 chest slots, that is
            // four rows of nine.
            assertEquals(4 * 9, player.containerMenu.slots.size() - 36);
        } finally {
            player.closeContainer();
            ((ChestBlockEntity) level.getBlockEntity(CHEST)).clearContent();
            level.setBlock(CHEST, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            TestServer.run("tick 1");
        }
        // Checks after the finally block that cleanup really left air at the position.
        assertTrue(level.getBlockState(CHEST).isAir());
    }
}
