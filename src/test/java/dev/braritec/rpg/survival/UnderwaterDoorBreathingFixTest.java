/*
 * Checks the underwater door rule: a player whose eyes are in a dry door is not under water, other
 * fluids are not checked, a true vanilla answer is kept, and a door counts as submerged with water
 * on both faces, three wet sides, or wet sides and no dry air.
 */
package dev.braritec.rpg.survival;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UnderwaterDoorBreathingFixTest {
    @Test
    void doorCountsAsUnderWaterOnlyWhenWetAround() {
        IndustryAdmission.at(1380, 3290, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos eyes = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
            try {
                level.setBlock(eyes, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
                assertFalse(UnderwaterDoorBreathingFix.countsAsEyesInWater(player, FluidTags.WATER, false));
                assertFalse(UnderwaterDoorBreathingFix.countsAsEyesInWater(player, FluidTags.LAVA, false));
                assertTrue(UnderwaterDoorBreathingFix.countsAsEyesInWater(player, FluidTags.LAVA, true));
            } finally {
                level.setBlock(eyes, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
        assertTrue(UnderwaterDoorBreathingFix.shouldCountDoorAsSubmerged(true, true, true, true, true, 0, 2));
        assertTrue(UnderwaterDoorBreathingFix.shouldCountDoorAsSubmerged(true, true, true, false, false, 3, 1));
        assertFalse(UnderwaterDoorBreathingFix.shouldCountDoorAsSubmerged(true, true, true, true, false, 1, 1));
        assertTrue(UnderwaterDoorBreathingFix.shouldCountDoorAsSubmerged(true, true, true, true, false, 1, 0));
    }
}
