/*
 * Checks sorting the open chest: the chest menu's stacks are merged and packed from the first slot
 * with an action-bar report, while a request naming another menu changes nothing.
 */
package dev.braritec.rpg.inventory;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.network.InventoryManagementAction;
import dev.braritec.rpg.network.InventoryManagementRequestPayload;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContainerSortTest {
    /**
     * One fixed position is shared by setup and cleanup, and the finally block turns it back to
     * air.
     */
    private static final BlockPos CHEST = new BlockPos(1390, 100, 3390);

    /**
     * Sends a SORT_CONTAINER request, with slot 0, for the given menu id straight to the service,
     * then runs "tick 0" and returns the host's printed output, where the action-bar report shows
     * up.
     */
    private static String sort(int menuId) {
        var player = TestServer.host().player();
        InventoryManagementService.handle(player, new InventoryManagementRequestPayload(menuId, InventoryManagementAction.SORT_CONTAINER, 0));
        return TestServer.run("tick 0");
    }

    @Test
    void openChestIsMergedAndPackedFromTheFirstSlot() {
        var player = TestServer.host().player();
        var level = player.level();
        var saved = player.position();
        try {
            level.setBlock(CHEST, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(CHEST);
            // Stone is split across slots 4 and 20 with dirt between them, so a correct sort must
            // merge 10 + 7 = 17 stone and pack both kinds into slots 0 and 1.
            chest.setItem(4, new ItemStack(Items.STONE, 10));
            chest.setItem(11, new ItemStack(Items.DIRT, 3));
            chest.setItem(20, new ItemStack(Items.STONE, 7));
            player.teleportTo(CHEST.getX() + 1.5, CHEST.getY(), CHEST.getZ() + 0.5);
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, chest), Component.literal("Cofre")));
            // The open menu's id plus one names a menu the player does not have open; the next
            // check, that slot 4 still holds 10 stone, shows such a request is ignored.
            sort(player.containerMenu.containerId + 1);
            assertEquals(10, chest.getItem(4).getCount());
            assertTrue(sort(player.containerMenu.containerId).contains("inventory.braritec_rpg.sorted_container"));
            assertTrue(chest.getItem(20).isEmpty());
            assertTrue(chest.getItem(4).isEmpty());
            // The test does not fix whether stone or dirt comes first, so it takes whichever of
            // slots 0 and 1 holds each item.
            ItemStack stone = chest.getItem(0).is(Items.STONE) ? chest.getItem(0) : chest.getItem(1);
            ItemStack dirt = chest.getItem(0).is(Items.DIRT) ? chest.getItem(0) : chest.getItem(1);
            assertEquals(17, stone.getCount());
            assertEquals(3, dirt.getCount());
        } finally {
            // Cleanup runs even on failure: the chest is emptied before its block becomes air so
            // that none of its stacks are spilled into the world.
            player.closeContainer();
            ((ChestBlockEntity) level.getBlockEntity(CHEST)).clearContent();
            level.setBlock(CHEST, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.teleportTo(saved.x, saved.y, saved.z);
            TestServer.run("tick 0");
        }
    }
}
