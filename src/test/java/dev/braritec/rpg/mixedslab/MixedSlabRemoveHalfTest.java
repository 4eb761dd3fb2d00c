/*
 * Checks breaking half of a mixed slab: a player looking down at an oak-under-stone block removes
 * the stone half and leaves an oak bottom slab, while a player out of reach removes nothing.
 */
package dev.braritec.rpg.mixedslab;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.properties.SlabType;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MixedSlabRemoveHalfTest {
    @Test
    void lookingDownRemovesTheTopHalfOnly() {
        // The body runs inside IndustryAdmission.at for the column 1210, 3350, the same x and z as
        // the test block.
        IndustryAdmission.at(1210, 3350, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos pos = new BlockPos(1210, 70, 3350);
            // The player's pitch is saved so the finally block can restore it after the test
            // forces it.
            float pitch = player.getXRot();
            // On the Y axis FIRST is oak and SECOND is stone, which makes the oak-under-stone
            // block from the description.
            var mixed = MixedSlabRuntime.block().defaultBlockState().setValue(MixedSlabBlock.AXIS, Direction.Axis.Y)
                    .setValue(MixedSlabBlock.FIRST, SlabMaterial.OAK_SLAB).setValue(MixedSlabBlock.SECOND, SlabMaterial.STONE_SLAB);
            try {
                level.setBlock(pos, mixed, Block.UPDATE_ALL);
                // A pitch of 90 makes the player look straight down onto the block.
                player.setXRot(90.0F);
                // At y 90 the player is about 20 blocks above the block, beyond the reach of 3
                // passed as the last argument, so removeHalf must return false.
                player.teleportTo(1210.5, 90, 3350.5);
                assertFalse(MixedSlabRuntime.removeHalf(level, pos, player, 3));
                // At y 71 the player stands right on top of the block, so looking down meets the
                // top half.
                player.teleportTo(1210.5, 71, 3350.5);
                // The stone half is removed, and the oak half must be left behind as an ordinary
                // bottom slab.
                assertTrue(MixedSlabRuntime.removeHalf(level, pos, player, 3));
                var left = level.getBlockState(pos);
                assertTrue(left.is(Blocks.OAK_SLAB));
                assertEquals(SlabType.BOTTOM, left.getValue(SlabBlock.TYPE));
            } finally {
                // Cleanup stops the player's mixed-slab state, then restores the pitch and clears
                // the block, even when an assertion fails.
                MixedSlabRuntime.stop(player);
                player.setXRot(pitch);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
