/*
 * Checks carrying container contents with a piston push: a pushed barrel is snapshotted (its removal
 * effects held back while the push runs), the snapshot rides on the moving block, and the barrel
 * rebuilt at the destination holds the same items; a barrel someone has open refuses the push.
 */
package dev.braritec.rpg.piston;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BlockEntityPistonMoveServiceTest {
    /**
     * PISTON, BARREL and LANDING lie one block apart in a row to the east, matching the eastward
     * push.
     */
    private static final BlockPos PISTON = new BlockPos(1209, 100, 3380);
    private static final BlockPos BARREL = PISTON.east();
    private static final BlockPos LANDING = BARREL.east();

    /**
     * The helper resolves a fresh eastward push from PISTON and asserts that the structure can
     * move, so every call sees the blocks as they are at that moment.
     */
    private static PistonStructureResolver push() {
        var resolver = new PistonStructureResolver(TestServer.host().server().overworld(), PISTON, Direction.EAST, true);
        assertTrue(resolver.resolve());
        return resolver;
    }

    @Test
    void pushedBarrelArrivesWithItsItems() {
        var level = TestServer.host().server().overworld();
        var player = TestServer.host().player();
        try {
            level.setBlock(BARREL, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
            BarrelBlockEntity barrel = (BarrelBlockEntity) level.getBlockEntity(BARREL);
            barrel.setItem(3, new ItemStack(Items.IRON_INGOT, 9));
            // prepare takes a snapshot of the barrel's contents for the resolved push and returns
            // true when the push may go ahead.
            assertTrue(BlockEntityPistonMoveService.prepare(level, push()));
            // While the push is prepared, the barrel's removal effects are held back, so clearing
            // the source block later does not apply them.
            assertTrue(BlockEntityPistonMoveService.suppressRemovalEffects(barrel, BARREL));
            // This moving block sits at LANDING and carries the barrel state; attachPayload then
            // puts the prepared snapshot on it.
            var moving = new PistonMovingBlockEntity(null, LANDING, Blocks.MOVING_PISTON.defaultBlockState(),
                    Blocks.BARREL.defaultBlockState(), Direction.EAST, true, false);
            BlockEntityPistonMoveService.attachPayload(level, moving);
            // finish(true) ends the push, and after it suppression no longer applies to the
            // barrel.
            BlockEntityPistonMoveService.finish(true);
            assertFalse(BlockEntityPistonMoveService.suppressRemovalEffects(barrel, BARREL));
            // The move is completed by hand: the source is cleared and a new, empty barrel is
            // placed at LANDING, which restore then fills from the payload.
            level.setBlock(BARREL, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(LANDING, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
            BlockEntityPistonMoveService.restore(level, moving);
            // Slot 3 holds 9 iron ingots, the same stack that was put in the source barrel.
            ItemStack carried = ((BarrelBlockEntity) level.getBlockEntity(LANDING)).getItem(3);
            assertTrue(carried.is(Items.IRON_INGOT));
            assertEquals(9, carried.getCount());
            level.setBlock(BARREL, Blocks.BARREL.defaultBlockState(), Block.UPDATE_ALL);
            var open = (BarrelBlockEntity) level.getBlockEntity(BARREL);
            // Opening a chest menu on the new barrel at BARREL puts it in use by the host player.
            player.openMenu(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.threeRows(id, inventory, open), Component.literal("Barril")));
            // LANDING is cleared so the push has room, which means the refusal that follows comes
            // from the open barrel alone.
            level.setBlock(LANDING, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(BlockEntityPistonMoveService.prepare(level, push()));
        } finally {
            // reset clears the service's state in finally, so a failed assertion mid-push does not
            // leave a snapshot or suppression behind for later tests.
            BlockEntityPistonMoveService.reset();
            player.closeContainer();
            level.setBlock(BARREL, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(LANDING, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // A final tick 0 flushes the block changes and the closed menu before the next test.
            TestServer.run("tick 0");
        }
    }
}
