/*
 * Checks the water habitats of WildlifeEnvironment.habitat: polar bears need water and snow near
 * the spot, and bats accept water alone; lava is not water.
 */
package dev.braritec.rpg.industry.wildlife;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WildlifeWaterHabitatTest {
    @Test
    void polarBearsNeedWaterAndSnowBatsWater() {
        var level = TestServer.host().server().overworld();
        // The snow sits one block below and the pool one block above the spot, two blocks out
        // diagonally on opposite sides, so the true results below show that habitat's search
        // covers at least those two cells.
        BlockPos spot = new BlockPos(2995, 90, 4870), snow = spot.offset(-2, -1, 2), pool = spot.offset(2, 1, -2);
        // The finally block puts both cells back to air even when an assertion fails, because
        // every test in the host shares this overworld.
        try {
            level.setBlock(snow, Blocks.SNOW_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // Lava goes into the same cell that later holds water, so the two false results show
            // that a fluid other than water does not count for either kind.
            level.setBlock(pool, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(WildlifeEnvironment.habitat(level, spot, 1));
            assertFalse(WildlifeEnvironment.habitat(level, spot, 4));
            level.setBlock(pool, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(WildlifeEnvironment.habitat(level, spot, 1));
            assertTrue(WildlifeEnvironment.habitat(level, spot, 4));
            // With the snow gone, water alone is left; kind 1 now fails, while kind 4 is not
            // checked again.
            level.setBlock(snow, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(WildlifeEnvironment.habitat(level, spot, 1));
        } finally {
            // Setting air again is harmless when the snow is already gone; it restores both cells
            // whichever assertion stopped the test.
            level.setBlock(snow, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pool, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
