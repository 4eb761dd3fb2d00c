/*
 * Checks the utility order catalogue trigger (UtilityService.block): a book on a cartography table
 * opens the utility menu; other clicks are passed on.
 */
package dev.braritec.rpg.industry.utility;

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

class UtilityServiceTest {
    /* A book on the table opens the menu; paper or the off hand does nothing. */
    @Test
    void bookOnCartographyTableOpensMenu() {
        IndustryAdmission.at(2090, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            BlockPos table = new BlockPos(2092, 70, 2100);
            TestServer.host().server().overworld().setBlock(table, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(table), Direction.UP, table, false);
            assertEquals(InteractionResult.SUCCESS, UtilityService.block(p, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit));
            assertTrue(TestServer.run("tick 1").contains("menu: utility.braritec_rpg.title"));
            p.closeContainer();
            assertNull(UtilityService.block(p, new ItemStack(Items.PAPER), InteractionHand.MAIN_HAND, hit));
            assertNull(UtilityService.block(p, new ItemStack(Items.BOOK), InteractionHand.OFF_HAND, hit));
        });
    }
}
