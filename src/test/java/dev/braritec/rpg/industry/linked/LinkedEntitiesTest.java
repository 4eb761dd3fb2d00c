/*
 * Checks the linked fish spawn placement registered at start (LinkedEntities.placements): a fish
 * may spawn only with water at its block and the block above.
 */
package dev.braritec.rpg.industry.linked;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Sets one overworld block and the block above it to different fluid pairs and asks the vanilla
 * spawn-rule check, each time with a fresh random source, whether the fish may spawn there
 * naturally. The three checks run in order on the same two blocks, and the finally block sets both
 * back to air even when an assertion fails.
 */
class LinkedEntitiesTest {
    @Test
    void fishSpawnNeedsTwoBlocksOfWater() {
        var level = TestServer.host().server().overworld();
        // Only the first fish the catalog's iteration yields is checked.
        var fish = LinkedEntities.fish(LinkedCatalog.FISH.iterator().next());
        BlockPos pos = new BlockPos(2825, 60, 4825);
        try {
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            // Water at the fish's block with air above must be refused.
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(SpawnPlacements.checkSpawnRules(fish, level, EntitySpawnReason.NATURAL, pos, RandomSource.create()));
            level.setBlock(pos.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(SpawnPlacements.checkSpawnRules(fish, level, EntitySpawnReason.NATURAL, pos, RandomSource.create()));
            // Lava at the fish's own block with water still above must also be refused, so both
            // blocks are looked at.
            level.setBlock(pos, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(SpawnPlacements.checkSpawnRules(fish, level, EntitySpawnReason.NATURAL, pos, RandomSource.create()));
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
