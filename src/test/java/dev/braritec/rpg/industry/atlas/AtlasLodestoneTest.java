/*
 * Checks the lodestone waypoint (AtlasExpedition.block): a sneaking player's atlas on a near lodestone
 * adds one "lodestone" point at it, a lodestone beyond six blocks is refused, and a standing player
 * or another block is passed on.
 */
package dev.braritec.rpg.industry.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class AtlasLodestoneTest {
    /**
     * Builds a click on the top face at the block's centre, so AtlasExpedition.block sees an
     * ordinary use on that exact position.
     */
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* Standing: passed on; sneaking: near lodestone SUCCESS with one point, far lodestone FAIL, stone passed on. */
    void sneakOnLodestoneAddsPoint() {
        IndustryAdmission.at(1865, 3825, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = TestServer.host().server().overworld();
            // The near lodestone sits two blocks east of the column given to IndustryAdmission.at,
            // and the far one eight blocks east, past the six-block reach.
            BlockPos near = new BlockPos(1867, 70, 3825);
            BlockPos far = new BlockPos(1873, 70, 3825);
            level.setBlock(near, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(far, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack atlas = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("cartographers_atlas")));
            player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
            // Without sneaking, null means the click is not handled here and is left to normal
            // block use, so no point is written.
            assertNull(AtlasExpedition.block(player, atlas, InteractionHand.MAIN_HAND, hit(near)));
            TestServer.sneak(player, true);
            // The finally clause clears sneaking even when an assertion fails, so later tests do
            // not start with a crouching host player.
            try {
                assertEquals(InteractionResult.SUCCESS, AtlasExpedition.block(player, atlas, InteractionHand.MAIN_HAND, hit(near)));
                assertEquals(InteractionResult.FAIL, AtlasExpedition.block(player, atlas, InteractionHand.MAIN_HAND, hit(far)));
                // The block under the lodestone is not a lodestone, so the call returns null even
                // while sneaking.
                assertNull(AtlasExpedition.block(player, atlas, InteractionHand.MAIN_HAND, hit(near.below())));
            } finally {
                TestServer.sneak(player, false);
            }
            // Only the first sneaking click wrote a point; the refused far click and the passed
            // clicks left the journal alone, so one point at x 1867 remains.
            var points = AtlasJournal.read(player.getMainHandItem()).points();
            assertEquals(1, points.size());
            assertEquals("lodestone", points.get(0).kind());
            assertEquals(1867, points.get(0).x());
        });
    }
}
