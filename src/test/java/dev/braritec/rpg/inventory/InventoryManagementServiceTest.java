/*
 * Checks the inventory management actions from the player's own inventory menu (toggle a slot lock,
 * sort the main grid around locked slots, deposit into a nearby chest holding the same item) and the
 * click policy that locked slots enforce.
 */
package dev.braritec.rpg.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.network.InventoryManagementAction;
import dev.braritec.rpg.network.InventoryManagementRequestPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class InventoryManagementServiceTest {
    /**
     * Closing any open container first makes containerMenu the player's own inventory menu, so the
     * id sent always matches that menu.
     */
    private static void request(InventoryManagementAction action, int slot) {
        var player = TestServer.host().player();
        player.closeContainer();
        InventoryManagementService.handle(player, new InventoryManagementRequestPayload(player.containerMenu.containerId, action, slot));
    }

    @Test
    void sortMergesTheMainGridAndSkipsLockedSlots() {
        var player = TestServer.host().player();
        var inventory = player.getInventory();
        try {
            // Locking slot 9 starts the test; the finally block toggles it again, and the check
            // after it shows the lock is off once more.
            request(InventoryManagementAction.TOGGLE_LOCK, 9);
            assertTrue(InventoryManagementRuntime.locks(player).isLocked(9));
            // Slots 9 to 35 are the main grid: locked slot 9 gets 3 stone, slots 12 and 30 get 5
            // and 7 stone, and slot 20 gets 2 dirt.
            inventory.setItem(9, new ItemStack(Items.STONE, 3));
            inventory.setItem(12, new ItemStack(Items.STONE, 5));
            inventory.setItem(20, new ItemStack(Items.DIRT, 2));
            inventory.setItem(30, new ItemStack(Items.STONE, 7));
            request(InventoryManagementAction.SORT_PLAYER, 0);
            // The locked slot keeps its 3 stone and is not merged. Packing starts at slot 10, with
            // dirt first and then the stone merged as 5 + 7 = 12, which leaves slot 30 empty.
            assertEquals(3, inventory.getItem(9).getCount());
            assertTrue(inventory.getItem(10).is(Items.DIRT));
            assertTrue(inventory.getItem(11).is(Items.STONE));
            assertEquals(12, inventory.getItem(11).getCount());
            assertTrue(inventory.getItem(30).isEmpty());
        } finally {
            // The lock state belongs to the shared host player, so it is undone even on failure to
            // keep it out of later tests.
            request(InventoryManagementAction.TOGGLE_LOCK, 9);
            inventory.clearContent();
            TestServer.run("tick 1");
        }
        assertFalse(InventoryManagementRuntime.locks(player).isLocked(9));
    }

    @Test
    void depositMovesOnlyItemsANearbyChestAlreadyHolds() {
        var player = TestServer.host().player();
        var level = player.level();
        var saved = player.position();
        BlockPos chestPos = new BlockPos(1350, 100, 1352);
        try {
            level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(chestPos);
            // The chest's single stone is what makes stone a matching item; the chest holds no
            // dirt, so the dirt must stay behind.
            chest.setItem(0, new ItemStack(Items.STONE, 1));
            player.teleportTo(1350.5, 100, 1350.5);
            player.getInventory().setItem(5, new ItemStack(Items.STONE, 20));
            player.getInventory().setItem(15, new ItemStack(Items.DIRT, 4));
            request(InventoryManagementAction.DEPOSIT_MATCHING, 0);
            // All 20 stone leave slot 5 and join the chest's 1, giving 21, while the 4 dirt in
            // slot 15 stay put.
            assertEquals(21, chest.getItem(0).getCount());
            assertTrue(player.getInventory().getItem(5).isEmpty());
            assertEquals(4, player.getInventory().getItem(15).getCount());
        } finally {
            ((ChestBlockEntity) level.getBlockEntity(chestPos)).clearContent();
            level.setBlock(chestPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.getInventory().clearContent();
            player.teleportTo(saved.x, saved.y, saved.z);
            TestServer.run("tick 1");
        }
    }

    @Test
    void lockedSlotsRefuseEveryClickButAPlainLeftPickup() {
        var locks = InventoryLockData.initial().toggle(5);
        // The arguments are locks, slot, button and click kind; on locked slot 5, only button 0
        // with PICKUP, a plain left click, gets through.
        assertFalse(InventoryLockInteractionPolicy.blocksClick(locks, 5, 0, ContainerInput.PICKUP));
        assertTrue(InventoryLockInteractionPolicy.blocksClick(locks, 5, 1, ContainerInput.PICKUP));
        assertTrue(InventoryLockInteractionPolicy.blocksClick(locks, 5, 0, ContainerInput.QUICK_MOVE));
        // For SWAP the button is the hotbar index, so swapping into unlocked slot 20 is blocked
        // when the button is 5, the locked hotbar slot, and allowed when it is 6.
        assertTrue(InventoryLockInteractionPolicy.blocksClick(locks, 20, 5, ContainerInput.SWAP));
        assertFalse(InventoryLockInteractionPolicy.blocksClick(locks, 20, 6, ContainerInput.SWAP));
    }
}
