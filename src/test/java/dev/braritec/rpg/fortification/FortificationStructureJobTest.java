/*
 * Checks how the fortification piston and replacement mixins treat a door as one structure rooted at its
 * lower half: with damage recorded on the door, PistonBaseBlock.isPushable refuses its upper half
 * (FortificationPistonMixin), and replacing the upper half through LevelChunk.setBlockState clears the
 * door's damage so the piston may move it again (FortificationReplacementMixin).
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FortificationStructureJobTest {

    @Test
    void damagedDoorIsUnpushableUntilReplaced() {
        var level = TestServer.host().server().overworld();
        BlockPos bottom = IndustryAdmission.floor(2520, 4420).above();
        var lower = Blocks.OAK_DOOR.defaultBlockState();
        var upper = lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        level.setBlock(bottom, lower, Block.UPDATE_ALL);
        level.setBlock(bottom.above(), upper, Block.UPDATE_ALL);
        try {
            assertTrue(FortificationHooks.get().hit(level, bottom, lower, 2) > 0);
            assertFalse(PistonBaseBlock.isPushable(upper, level, bottom.above(), Direction.NORTH, true, Direction.NORTH));
            level.getChunkAt(bottom.above()).setBlockState(bottom.above(), Blocks.STONE.defaultBlockState(), 3);
            assertEquals(0, FortificationHooks.get().damage(level, bottom, lower));
            assertTrue(PistonBaseBlock.isPushable(lower, level, bottom, Direction.NORTH, true, Direction.NORTH));
        } finally {
            FortificationHooks.get().clear(level, bottom);
            level.setBlock(bottom.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(bottom, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
