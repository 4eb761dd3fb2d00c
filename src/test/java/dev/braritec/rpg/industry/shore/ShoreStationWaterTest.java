/*
 * Checks registering a shore habitat station with a sneaking brush and sand in the off hand
 * (ShoreMarkers.use): a dry sand bed is refused with the habitat's needs, and the same bed beside
 * a row of water becomes the player's sandy-shore station.
 */
package dev.braritec.rpg.industry.shore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ShoreStationWaterTest {
    @Test
    void sandBedNeedsWaterToBecomeStation() {
        // The level is fetched outside the callback so the finally block can clear the same area.
        var level = TestServer.host().server().overworld();
        BlockPos marker = new BlockPos(2892, 70, 4890);
        IndustryAdmission.at(2890, 4890, () -> {
            var player = TestServer.host().player();
            // This snapshots the player's shore entry, which is restored in the finally block so
            // the added station does not carry into other tests.
            var before = ShoreStudy.state(player).entry(player.getUUID());
            try {
                // The box runs from y 67 to 75 and 5 blocks out on x and z. y 69 becomes sand, 67
                // and 68 stone, and 70 and up air, so the marker at y 70 sits on a dry sand bed.
                for (BlockPos pos : BlockPos.betweenClosed(marker.offset(-5, -3, -5), marker.offset(5, 5, 5)))
                    level.setBlock(pos, pos.getY() == 69 ? Blocks.SAND.defaultBlockState() : pos.getY() < 69 ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // The marker is placed after the clearing loop, which would otherwise have turned
                // it to air.
                level.setBlock(marker, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
                player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.SAND));
                // The sneak together with the off-hand sand makes the brush register a station
                // instead of showing the survey.
                TestServer.sneak(player, true);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(marker), Direction.UP, marker, false);
                // A refused registration still returns SUCCESS; the refusal only shows up as the
                // habitat_need.0 chat line.
                assertEquals(InteractionResult.SUCCESS, ShoreMarkers.use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
                assertTrue(TestServer.run("tick 1").contains("chat: shore.braritec_rpg.habitat_need.0"));
                // This replaces nine sand blocks, x from 2888 to 2896 at z 4893 and y 69, with
                // water three blocks south of the marker, inside the cleared box.
                for (int dx = -4; dx <= 4; dx++) level.setBlock(marker.offset(dx, -1, 3), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                assertEquals(InteractionResult.SUCCESS, ShoreMarkers.use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit));
                assertTrue(TestServer.run("tick 1").contains("chat: shore.braritec_rpg.station_added[shore.braritec_rpg.habitat.0]"));
                // The marker position is stored in station slot 0, the same index as the
                // sandy-shore habitat named in the message.
                assertEquals(marker, ShoreStudy.state(player).entry(player.getUUID()).station(0).orElseThrow().pos());
            } finally {
                // Cleanup runs even if an assertion failed: sneak off, shore entry restored, and
                // the box set back to air.
                TestServer.sneak(player, false);
                ShoreStudy.state(player).update(player.getUUID(), before);
                for (BlockPos pos : BlockPos.betweenClosed(marker.offset(-5, -3, -5), marker.offset(5, 5, 5)))
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
