/*
 * Checks the creature water probe (CreatureHabitat.nearWater): water two blocks out at the spot's
 * level or one below counts, water three blocks out or two below does not.
 */
package dev.braritec.rpg.creature;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CreatureHabitatWaterTest {
    @Test
    void waterTwoBlocksOutCounts() {
        var level = TestServer.host().server().overworld();
        BlockPos spot = new BlockPos(2965, 70, 4900);
        BlockPos far = spot.east(3), low = spot.west(2).below(2), near = spot.north(2).below();
        try {
            level.setBlock(far, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(low, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(CreatureHabitat.nearWater(level, spot));
            level.setBlock(near, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(CreatureHabitat.nearWater(level, spot));
        } finally {
            for (BlockPos pos : new BlockPos[] {far, low, near}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
