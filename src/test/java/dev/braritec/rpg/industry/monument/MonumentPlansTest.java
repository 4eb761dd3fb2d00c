/*
 * Checks the monument layouts (MonumentPlans.plan/materials/missing): piece counts per mode and
 * variant, the material list, and which pieces are still missing in the world.
 */
package dev.braritec.rpg.industry.monument;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class MonumentPlansTest {
    /* Mode 1 has 8 pieces, mode 2 has 28, other modes none; materials follow the plan. */
    @Test
    void plansAndMaterials() {
        assertEquals(8, MonumentPlans.plan(true, 1).size());
        assertEquals(28, MonumentPlans.plan(false, 2).size());
        assertTrue(MonumentPlans.plan(true, 3).isEmpty());
        assertEquals(Map.of(Blocks.STONE_BRICKS, 24, Blocks.FLOWER_POT, 4), MonumentPlans.materials(true, 2));
        assertEquals(Map.of(Blocks.PRISMARINE_BRICKS, 4, Blocks.SEA_LANTERN, 4), MonumentPlans.materials(false, 1));
    }

    /* Placed pieces stop being missing; any potted plant counts as a flower pot. */
    @Test
    void missingPieces() {
        ServerLevel level = TestServer.host().server().overworld();
        BlockPos at = new BlockPos(2010, 80, 2010);
        assertEquals(8, MonumentPlans.missing(level, at, true, 1).size());
        level.setBlock(at.offset(-3, 0, -3), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(at.offset(-3, 1, -3), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
        level.setBlock(at.offset(3, 0, 3), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(6, MonumentPlans.missing(level, at, true, 1).size());
        level.setBlock(at.offset(3, 0, 3), Blocks.POTTED_RED_MUSHROOM.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals(27, MonumentPlans.missing(level, at, true, 2).size());
    }
}
