/*
 * Checks the underwater door fix with real water around the door at the player's eyes: water on
 * both faces counts as under water, water on one face with dry air beside does not.
 */
package dev.braritec.rpg.survival;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

class UnderwaterDoorWaterTest {
    @Test
    void doorBetweenWaterCountsAsUnderWater() {
        IndustryAdmission.at(2815, 4815, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos eyes = BlockPos.containing(player.getX(), player.getEyeY(), player.getZ());
            level.setBlock(eyes, Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH), Block.UPDATE_ALL);
            level.setBlock(eyes.north(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertFalse(UnderwaterDoorBreathingFix.countsAsEyesInWater(player, FluidTags.WATER, false));
            level.setBlock(eyes.south(), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            assertTrue(UnderwaterDoorBreathingFix.countsAsEyesInWater(player, FluidTags.WATER, false));
            assertFalse(UnderwaterDoorBreathingFix.countsAsEyesInWater(player, FluidTags.LAVA, false));
        });
    }
}
