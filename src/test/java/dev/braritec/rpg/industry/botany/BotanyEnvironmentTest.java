/*
 * Checks the botany watering rule (BotanyEnvironment.watered): water one block below the plant
 * within four blocks counts, water beside the plant at its own height or farther away does not.
 */
package dev.braritec.rpg.industry.botany;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class BotanyEnvironmentTest {
    @Test
    void waterOneBelowWithinFourWaters() {
        var level = TestServer.host().server().overworld();
        BlockPos plant = new BlockPos(2950, 70, 4950);
        BlockPos beside = plant.east(), far = plant.offset(5, -1, 0), near = plant.offset(4, -1, 4);
        try {
            level.setBlock(beside, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(far, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(BotanyEnvironment.watered(level, plant));
            level.setBlock(near, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(BotanyEnvironment.watered(level, plant));
        } finally {
            for (BlockPos pos : new BlockPos[] {beside, far, near}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
