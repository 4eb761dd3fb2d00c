/*
 * Checks a brush on a voyage station marker (VoyageService.block): it names the first missing
 * station requirement and opens the voyage menu; adding the marker as a waypoint is refused while
 * a requirement is missing; other blocks are passed on.
 */
package dev.braritec.rpg.industry.voyage;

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

class VoyageStationTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* A desert marker outside a desert reports the biome and opens the menu; sneak + compass adds no waypoint. */
    @Test
    void brushReportsMissingRequirement() {
        IndustryAdmission.at(2020, 4030, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos marker = new BlockPos(2022, 70, 4030);
            TestServer.host().server().overworld().setBlock(marker, Blocks.CHISELED_SANDSTONE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertEquals(InteractionResult.SUCCESS, VoyageService.block(p, brush, InteractionHand.MAIN_HAND, hit(marker)));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: voyage.braritec_rpg.missing.biome.0") && out.contains("menu: voyage.braritec_rpg.title"), out);
            p.closeContainer();
            p.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.COMPASS));
            TestServer.sneak(p, true);
            try {
                assertFalse(VoyageService.add(p, 0, marker));
                assertTrue(TestServer.run("tick 1").contains("chat: voyage.braritec_rpg.missing.biome.0"));
            } finally {
                TestServer.sneak(p, false);
            }
            assertNull(VoyageService.block(p, brush, InteractionHand.MAIN_HAND, hit(marker.below())));
        });
    }
}
