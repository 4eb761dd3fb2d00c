/*
 * Checks the spots wildlife seeks (WildlifeEnvironment.standing/shelter/roost/habitat): footing and
 * headroom, cover overhead, dark roosts, and each kind's habitat plant.
 */
package dev.braritec.rpg.industry.wildlife;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WildlifeEnvironmentTest {
    /* A spot needs solid ground and two air blocks; cover at two or three blocks up makes it a shelter. */
    @Test
    void standingAndShelter() {
        ServerLevel level = TestServer.host().server().overworld();
        BlockPos spot = new BlockPos(2030, 90, 2030);
        assertFalse(WildlifeEnvironment.standing(level, spot));
        level.setBlock(spot.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(WildlifeEnvironment.standing(level, spot));
        assertFalse(WildlifeEnvironment.shelter(level, spot));
        level.setBlock(spot.above(3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(WildlifeEnvironment.shelter(level, spot));
        level.setBlock(spot.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertFalse(WildlifeEnvironment.standing(level, spot));
        assertTrue(WildlifeEnvironment.roost(level, spot));
    }

    /* Pandas need bamboo and foxes podzol or berries nearby; unknown kinds have no habitat. */
    @Test
    void habitatPlants() {
        ServerLevel level = TestServer.host().server().overworld();
        BlockPos spot = new BlockPos(2040, 90, 2040);
        assertFalse(WildlifeEnvironment.habitat(level, spot, 0));
        level.setBlock(spot.offset(2, 1, -2), Blocks.BAMBOO.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(WildlifeEnvironment.habitat(level, spot, 0));
        assertFalse(WildlifeEnvironment.habitat(level, spot, 2));
        level.setBlock(spot.offset(-2, -1, 2), Blocks.PODZOL.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(WildlifeEnvironment.habitat(level, spot, 2));
        assertFalse(WildlifeEnvironment.habitat(level, spot, -1));
    }
}
