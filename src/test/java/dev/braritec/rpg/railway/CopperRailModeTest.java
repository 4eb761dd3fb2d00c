/*
 * Checks the copper rail mode switch: a sneaking, empty-handed use cycles MODE 0 to 3 and back with
 * an action-bar line, while a use without sneaking leaves the rail alone.
 */
package dev.braritec.rpg.railway;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CopperRailModeTest {
    /**
     * Every helper reads and writes this one block, which lies inside the area that
     * IndustryAdmission.at(1230, 3230) admits.
     */
    private static final BlockPos RAIL = new BlockPos(1231, 70, 3230);

    /**
     * Fires the Fabric UseBlockCallback invoker directly with a main-hand hit on the rail's top
     * face, then runs "tick 0" and returns that text, which the test searches for the mode message
     * key.
     */
    private static String use() {
        var player = TestServer.host().player();
        UseBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(RAIL), Direction.UP, RAIL, false));
        return TestServer.run("tick 0");
    }

    private static int mode() {
        // getValue throws if the block at RAIL is no longer a block with MODE, so this only works
        // while the copper rail is in place.
        return TestServer.host().player().level().getBlockState(RAIL).getValue(CopperRailBlock.MODE);
    }

    @Test
    void sneakingEmptyHandedUseCyclesTheMode() {
        IndustryAdmission.at(1230, 3230, () -> {
            var level = TestServer.host().player().level();
            // The hand is emptied first because the mode only cycles on an empty-handed use.
            TestServer.host().player().setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            try {
                level.setBlock(RAIL, RailwayBlocks.COPPER_RAIL.defaultBlockState(), Block.UPDATE_ALL);
                // This use is made before sneaking is switched on, so the mode must stay at its
                // default of 0.
                use();
                assertEquals(0, mode());
                TestServer.sneak(TestServer.host().player(), true);
                // The first sneaking use moves 0 to 1, and the text returned for that tick carries
                // the key for mode 1.
                assertTrue(use().contains("railway.braritec_rpg.mode.1"));
                assertEquals(1, mode());
                // Two more sneaking uses step 1 to 2 and 2 to 3.
                use();
                use();
                assertEquals(3, mode());
                // A fourth use wraps 3 back to 0 rather than going past the last mode.
                use();
                assertEquals(0, mode());
            } finally {
                // Sneaking is switched off and the rail removed even when an assertion fails, so
                // later tests on the shared server start without either.
                TestServer.sneak(TestServer.host().player(), false);
                level.setBlock(RAIL, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
