/*
 * Checks where challenge mobs may stand (GeneralChallengeRuntime.safeForMob): a drowned may use a
 * two-block water column, a zombie may not, and one block of water with air above is not enough.
 */
package dev.braritec.rpg.challenge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ChallengeMobWaterSpotTest {
    @Test
    void aquaticMobsMayUseWaterColumns() {
        var level = TestServer.host().server().overworld();
        // One fixed column at y 60 is rebuilt block by block, so each check sees a known state.
        BlockPos pos = new BlockPos(2955, 60, 4990);
        // Both mobs are created only to be passed to safeForMob as the mob being placed.
        var drowned = EntityTypes.DROWNED.create(level, EntitySpawnReason.EVENT);
        var zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
        try {
            // The block below is set to air, so the column rests on nothing left over from earlier
            // runs.
            level.setBlock(pos.below(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // A single water block with air above is refused even for the drowned.
            assertFalse(GeneralChallengeRuntime.safeForMob(level, pos, drowned));
            // Filling the block above makes the two-block column the drowned needs.
            level.setBlock(pos.above(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(GeneralChallengeRuntime.safeForMob(level, pos, drowned));
            // The zombie is refused in the same column, so the result depends on the mob, not only
            // on the blocks.
            assertFalse(GeneralChallengeRuntime.safeForMob(level, pos, zombie));
        } finally {
            // Only pos and the block above are reset, because the block below was already set to
            // air.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            drowned.discard();
            zombie.discard();
        }
    }
}
