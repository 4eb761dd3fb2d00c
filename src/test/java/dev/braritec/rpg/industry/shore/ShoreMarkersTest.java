/*
 * Checks a brush on a mossy cobblestone marker (ShoreMarkers.use): the habitat survey and the shore
 * journal are shown within reach, and the click fails from more than eight blocks.
 */
package dev.braritec.rpg.industry.shore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class ShoreMarkersTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* Near the marker the survey and journal are sent; far away the click fails; other blocks pass. */
    @Test
    void brushSurveysMarker() {
        IndustryAdmission.at(2100, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos near = new BlockPos(2102, 70, 2100);
            TestServer.host().server().overworld().setBlock(near, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertEquals(InteractionResult.SUCCESS, ShoreMarkers.use(p, brush, InteractionHand.MAIN_HAND, hit(near)));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: shore.braritec_rpg.survey[0, 0, 0, 0, 0, 0, 0]"), out);
            assertTrue(out.contains("chat: shore.braritec_rpg.progress[0, 0]"), out);
            BlockPos far = new BlockPos(2100, 70, 2110);
            TestServer.host().server().overworld().setBlock(far, Blocks.MOSSY_COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.FAIL, ShoreMarkers.use(p, brush, InteractionHand.MAIN_HAND, hit(far)));
            assertNull(ShoreMarkers.use(p, brush, InteractionHand.MAIN_HAND, hit(near.below())));
        });
    }
}
