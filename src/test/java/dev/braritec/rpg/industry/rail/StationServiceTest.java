/*
 * Checks registering a player-built station (StationService.block -> register): a sneaking brush
 * with a compass in the off hand on a lectern without its platform rail and named sign is refused
 * as an incomplete build and opens nothing; a plain brush on an unregistered lectern is passed on.
 */
package dev.braritec.rpg.industry.rail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StationServiceTest {
    /* Plain brush: null; sneak + compass: "build" refusal, no menu. */
    @Test
    void bareLecternIsNotAStation() {
        IndustryAdmission.at(2160, 4010, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos desk = new BlockPos(2162, 70, 4010);
            TestServer.host().server().overworld().setBlock(desk, Blocks.LECTERN.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(desk), Direction.UP, desk, false);
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertNull(StationService.block(p, brush, InteractionHand.MAIN_HAND, hit));
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COMPASS));
            TestServer.sneak(p, true);
            try {
                assertEquals(InteractionResult.SUCCESS, StationService.block(p, brush, InteractionHand.MAIN_HAND, hit));
            } finally {
                TestServer.sneak(p, false);
            }
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: station.braritec_rpg.build\n"), out);
            assertFalse(out.contains("menu:"));
        });
    }
}
