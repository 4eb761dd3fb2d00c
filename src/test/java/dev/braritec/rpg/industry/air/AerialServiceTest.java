/*
 * Checks air expeditions (AerialService): /travesias aire opens the expedition screen, and a brush on a
 * lodestone reports what the dock platform lacks and opens the screen.
 */
package dev.braritec.rpg.industry.air;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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

class AerialServiceTest {
    private static InteractionResult brush(BlockPos pos) {
        ServerPlayer player = TestServer.host().player();
        ItemStack brush = new ItemStack(Items.BRUSH);
        player.setItemInHand(InteractionHand.MAIN_HAND, brush);
        return AerialService.block(player, brush, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /* The travel command's air section opens the expedition screen for an admitted player. */
    @Test
    void travesiasAireOpensScreen() {
        IndustryAdmission.at(1805, 1805, () -> assertTrue(TestServer.run("/travesias aire").contains("menu: air.braritec_rpg.title")));
    }

    /* A lodestone with a block over its platform, then one without a fence, is reported and the screen opens; other blocks are not handled. */
    @Test
    void brushedLodestoneReportsPlatform() {
        IndustryAdmission.at(1815, 1815, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos dock = new BlockPos(1817, 69, 1815);
            assertNull(brush(dock));
            level.setBlock(dock, Blocks.LODESTONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(dock.offset(1, 2, 1), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, brush(dock));
            assertTrue(TestServer.run("tick 1").contains("chat: air.braritec_rpg.missing.platform"));
            level.setBlock(dock.offset(1, 2, 1), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS, brush(dock));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: air.braritec_rpg.missing.fence"), out);
            assertTrue(out.contains("menu: air.braritec_rpg.title"), out);
        });
    }
}
