/*
 * Checks the stable planner on hay (HusbandryService.block): a brush on a hay block reports what
 * the stable lacks and the plan, without selecting it; other tools or blocks are passed on.
 */
package dev.braritec.rpg.industry.husbandry;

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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HusbandryServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    @Test
    /* Hay on bare stone: status "need.floor" and the plan; stick on hay or brush on stone: not handled. */
    void brushOnHayReportsStable() {
        IndustryAdmission.at(1875, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos hay = new BlockPos(1876, 70, 3805);
            TestServer.host().server().overworld().setBlock(hay, Blocks.HAY_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            assertNull(HusbandryService.block(player, new ItemStack(Items.STICK), InteractionHand.MAIN_HAND, hit(hay)));
            assertNull(HusbandryService.block(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit(hay.below())));
            ItemStack brush = new ItemStack(Items.BRUSH);
            assertEquals(InteractionResult.SUCCESS, HusbandryService.block(player, brush, InteractionHand.MAIN_HAND, hit(hay)));
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("chat: husbandry.braritec_rpg.stable_status[husbandry.braritec_rpg.need.floor]"));
            assertTrue(out.contains("chat: husbandry.braritec_rpg.stable_plan"));
            assertFalse(out.contains("stable_selected"));
        });
    }
}
