/*
 * Checks the mining guard ServerMiningMixin applies to mixed slabs (MixedSlabRuntime start/miningAllowed/
 * miningState): the half looked at is the one mined, and a slab that changes while being mined is refused.
 */
package dev.braritec.rpg.mixedslab;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.mixedslab.MixedSlabBlock;
import dev.braritec.rpg.mixedslab.MixedSlabRuntime;
import dev.braritec.rpg.mixedslab.SlabMaterial;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerMiningJobTest {

    @Test
    void slabChangedWhileMiningIsRefused() {
        IndustryAdmission.at(2560, 4560, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos pos = new BlockPos(2560, 70, 4560);
            float pitch = player.getXRot();
            var mixed = MixedSlabRuntime.block().defaultBlockState().setValue(MixedSlabBlock.AXIS, Direction.Axis.Y)
                    .setValue(MixedSlabBlock.FIRST, SlabMaterial.OAK_SLAB).setValue(MixedSlabBlock.SECOND, SlabMaterial.STONE_SLAB);
            try {
                level.setBlock(pos, mixed, 3);
                player.setXRot(90.0F);
                player.teleportTo(2560.5, 71, 4560.5);
                MixedSlabRuntime.start(player, pos);
                assertTrue(MixedSlabRuntime.miningAllowed(player, pos, mixed));
                assertEquals(Blocks.STONE_SLAB.defaultBlockState(), MixedSlabRuntime.miningState(mixed, player, pos));
                var swapped = mixed.setValue(MixedSlabBlock.SECOND, SlabMaterial.BRICK_SLAB);
                level.setBlock(pos, swapped, 3);
                assertFalse(MixedSlabRuntime.miningAllowed(player, pos, swapped));
                MixedSlabRuntime.stop(player);
                assertTrue(MixedSlabRuntime.miningAllowed(player, pos.east(), Blocks.STONE.defaultBlockState()));
            } finally {
                MixedSlabRuntime.stop(player);
                player.setXRot(pitch);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        });
    }
}
