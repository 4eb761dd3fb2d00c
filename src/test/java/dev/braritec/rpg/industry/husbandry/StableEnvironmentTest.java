/*
 * Checks the stable rules (StableEnvironment.missing) around a hay block: water standing in a
 * stall counts as blocked space, and the stall reads clear again once the water is gone.
 */
package dev.braritec.rpg.industry.husbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class StableEnvironmentTest {
    @Test
    void waterInStallIsBlockedSpace() {
        var level = TestServer.host().server().overworld();
        BlockPos root = new BlockPos(2940, 70, 4940);
        try {
            // The box spans 5 by 5 blocks and 5 high around the root; only the inner 3 by 3 at dy
            // 0 (floor) and dy 3 (ceiling) become stone, so the stall's open space is the two
            // layers dy 1 and dy 2. For example, (2941, 71, 4941) has dy 1 and is inner, so it
            // becomes air.
            for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 4, 2))) {
                int dy = pos.getY() - root.getY();
                boolean inner = Math.abs(pos.getX() - root.getX()) <= 1 && Math.abs(pos.getZ() - root.getZ()) <= 1;
                level.setBlock(pos, inner && (dy == 0 || dy == 3) ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            // The hay is set after the loop, so it replaces the floor stone at the root.
            level.setBlock(root, Blocks.HAY_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // Water goes into an inner corner on the lower open layer, dy 1.
            level.setBlock(root.offset(1, 1, 1), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("space", StableEnvironment.missing(level, root));
            level.setBlock(root.offset(1, 1, 1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // The same check on the upper open layer, dy 2, so both open layers are covered.
            level.setBlock(root.offset(1, 2, 1), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("space", StableEnvironment.missing(level, root));
            level.setBlock(root.offset(1, 2, 1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // With no water left, only "space" is ruled out; the stall may still lack something
            // else.
            assertNotEquals("space", StableEnvironment.missing(level, root));
        } finally {
            // Runs even when an assertion fails, and sets every block of the box to air, hay and
            // floor included.
            for (BlockPos pos : BlockPos.betweenClosed(root.offset(-2, 0, -2), root.offset(2, 4, 2)))
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
