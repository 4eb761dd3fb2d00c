/*
 * Checks the mining guard ServerMiningMixin puts on the player's break actions, reached as the break
 * packets are (ServerPlayerGameMode.handleBlockBreakAction, which finishes in destroyBlock): a mixed slab
 * that changes between starting and finishing the break is not destroyed, and breaking it again from the
 * start goes through.
 */
package dev.braritec.rpg.mixedslab;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ServerMiningJobTest {

    /**
     * act passes one break action for pos to the player's game mode as a packet would, always
     * against the UP face and with the same two trailing numbers on every call.
     */
    private static void act(BlockPos pos, ServerboundPlayerActionPacket.Action action) {
        TestServer.host().player().gameMode.handleBlockBreakAction(pos, action, Direction.UP, 320, 0);
    }

    @Test
    void slabChangedWhileMiningIsRefused() {
        IndustryAdmission.at(2560, 4560, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos pos = new BlockPos(2560, 70, 4560);
            float pitch = player.getXRot();
            // The test block puts oak under stone on the Y axis.
            var mixed = MixedSlabRuntime.block().defaultBlockState().setValue(MixedSlabBlock.AXIS, Direction.Axis.Y)
                    .setValue(MixedSlabBlock.FIRST, SlabMaterial.OAK_SLAB).setValue(MixedSlabBlock.SECOND, SlabMaterial.STONE_SLAB);
            // swapped differs from mixed only in its SECOND half, stone becoming sandstone, so it
            // is the same block with a different state.
            var swapped = mixed.setValue(MixedSlabBlock.SECOND, SlabMaterial.SANDSTONE_SLAB);
            try {
                level.setBlock(pos, mixed, Block.UPDATE_ALL);
                // The player looks straight down from one block above, so the break targets the
                // top half.
                player.setXRot(90.0F);
                player.teleportTo(2560.5, 71, 4560.5);
                // The block is changed between the start and the stop of the break, so the finish
                // meets a state other than the one the break began on.
                act(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
                level.setBlock(pos, swapped, Block.UPDATE_ALL);
                act(pos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK);
                // The unchanged state shows the stop did not destroy anything.
                assertEquals(swapped, level.getBlockState(pos));
                // A fresh start on the current state, followed by a stop, must go through, so the
                // refusal does not block later breaks.
                act(pos, ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK);
                act(pos, ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK);
                // This only shows the state changed after the second break, not which half was
                // taken.
                assertNotEquals(swapped, level.getBlockState(pos));
            } finally {
                // An abort is sent first in cleanup so that a break left open by a failed
                // assertion does not carry over, then the pitch and block are restored.
                act(pos, ServerboundPlayerActionPacket.Action.ABORT_DESTROY_BLOCK);
                player.setXRot(pitch);
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
