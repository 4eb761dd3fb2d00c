/*
 * Checks where death remains go for a player who dies swimming (DeathRemainsService.captureOrDrop):
 * the remains take the water block itself although nothing solid lies below it.
 */
package dev.braritec.rpg.death;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * A water block with air below it is placed at the death spot, and the test checks that the
 * remains take that block and give back what they hold, as on dry ground.
 */
class DeathRemainsWaterTest {
    @Test
    void remainsTakeTheWaterSpot() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        Vec3 old = player.position();
        // These coordinates are far from the spots the other death tests use, so their blocks
        // don't affect this spot.
        BlockPos spot = new BlockPos(2975, 60, 4930);
        try {
            // Air is placed under the spot so that nothing solid supports it; this is the case the
            // test is about.
            level.setBlock(spot.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(spot, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            // The player stands at the block centre, so its block position is the water block
            // itself.
            player.setPos(2975.5, 60, 4930.5);
            player.getInventory().add(new ItemStack(Items.EMERALD, 2));
            DeathRemainsService.captureOrDrop(player, player.getInventory());
            // The remains replace the water rather than moving to a solid block nearby.
            assertTrue(level.getBlockState(spot).is(DeathRemainsBlocks.REMAINS));
            // The same right-click event as in the dry test gives back both emeralds.
            UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(spot), Direction.UP, spot, false));
            assertEquals(2, player.getInventory().countItem(Items.EMERALD));
        } finally {
            player.getInventory().clearContent();
            level.setBlock(spot, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.setPos(old.x, old.y, old.z);
            // One server tick runs after the reset, so the block changes made here are processed
            // within this test.
            TestServer.run("tick 1");
        }
    }
}
