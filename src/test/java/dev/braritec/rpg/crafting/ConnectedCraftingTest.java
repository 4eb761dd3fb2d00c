/*
 * Checks connected crafting: using a crafting table in reach opens the connected crafting menu,
 * one out of reach fails, and the ingredient allocation reshuffles
 * earlier matches to fit every ingredient within the store capacities.
 */
package dev.braritec.rpg.crafting;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ConnectedCraftingTest {
    /**
     * The helper fires the use-block callback as the host player, with a hit on the top face of
     * pos, and returns the callback's result.
     */
    private static InteractionResult use(BlockPos pos) {
        var player = TestServer.host().player();
        return UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void craftingTableInReachOpensConnectedMenu() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        BlockPos table = new BlockPos(1070, 64, 1070), chest = table.east();
        try {
            level.setBlock(table, Blocks.CRAFTING_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chest, Blocks.CHEST.defaultBlockState(), Block.UPDATE_ALL);
            // Before the player is moved, using the table fails. The test relies on the host
            // player starting out of reach of the table.
            assertEquals(InteractionResult.FAIL, use(table));
            // The player moves to two blocks south and one block above the table, which is within
            // reach.
            player.setPos(1070.5, 65, 1072.5);
            assertEquals(InteractionResult.SUCCESS, use(table));
            assertInstanceOf(ConnectedCraftingRuntime.Menu.class, player.containerMenu);
            // The output of the next tick names the open menu as container.crafting.
            assertTrue(TestServer.run("tick 1").contains("menu: container.crafting"));
        } finally {
            player.closeContainer();
            player.setPos(old.x, old.y, old.z);
            level.setBlock(table, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(chest, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void allocationMovesEarlierMatchesToFitEveryIngredient() {
        // Rows are ingredients and columns are stores. Ingredient 0 fits stores 0 and 1,
        // ingredient 1 fits only store 0, and each store holds 1. Ingredient 0 is moved to store 1
        // so ingredient 1 can take store 0, which gives {1, 0}.
        assertArrayEquals(new int[] {1, 0}, CraftingAllocation.assign(new boolean[][] {{true, true}, {true, false}}, new int[] {1, 1}));
        // Two ingredients both fit only store 0, which holds 1. The first is assigned and the
        // second gets -1.
        assertArrayEquals(new int[] {0, -1}, CraftingAllocation.assign(new boolean[][] {{true}, {true}}, new int[] {1}));
        // A negative capacity is refused, and so is a match row wider than the capacities array on
        // the next line.
        assertThrows(IllegalArgumentException.class, () -> CraftingAllocation.assign(new boolean[][] {{true}}, new int[] {-1}));
        assertThrows(IllegalArgumentException.class, () -> CraftingAllocation.assign(new boolean[][] {{true, true}}, new int[] {1}));
    }
}
