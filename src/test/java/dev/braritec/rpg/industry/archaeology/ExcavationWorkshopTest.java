/*
 * Checks the archaeology handlers that ExcavationToolsMixin's chain (ExcavationService.use,
 * FossilService.use, PotteryService.use) runs at the head of ServerPlayerGameMode.useItemOn, the step of
 * a right click on a block, and the excavation journal (ExcavationJournal.document): desk, bone-block
 * survey and pot workshop answers for a player with no recorded site. The two cartography-table cases
 * call their handler straight: on the chain, UtilityService answers every book and ShipService every
 * brush on a cartography table before ExcavationService and FossilService are asked.
 */
package dev.braritec.rpg.industry.archaeology;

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

class ExcavationWorkshopTest {
    private static BlockPos place(int x, int z, Block block) {
        BlockPos pos = new BlockPos(x, 70, z);
        TestServer.host().server().overworld().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }

    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /** The player right-clicks the block holding the item, as the game runs it; the clicked chunk is loaded, as the chunks around a player are. */
    private static InteractionResult use(ServerPlayer player, ItemStack stack, InteractionHand hand, BlockPos pos) {
        player.level().getChunkAt(pos);
        player.setItemInHand(hand, stack);
        return player.gameMode.useItemOn(player, player.level(), stack, hand, hit(pos));
    }

    @Test
    /* A book on a cartography table with no selected site asks to document one first; the journal says to find a site. */
    void deskWithoutSiteAsksToDocument() {
        IndustryAdmission.at(1805, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos desk = place(1806, 3805, Blocks.CARTOGRAPHY_TABLE);
            assertEquals(InteractionResult.SUCCESS, ExcavationService.use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, hit(desk)));
            assertTrue(TestServer.run("tick 1").contains("actionbar: archaeology.braritec_rpg.document_first"));
            assertNull(ExcavationService.use(player, new ItemStack(Items.BOOK), InteractionHand.OFF_HAND, hit(desk)));
            assertTrue(ExcavationJournal.document(player).getString().contains("archaeology.braritec_rpg.find_site"));
        });
    }

    @Test
    /* A brush on a cartography table opens the fossil workshop; the fresh fossil journal is empty. */
    void brushOnDeskOpensFossilWorkshop() {
        IndustryAdmission.at(1815, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos desk = place(1816, 3805, Blocks.CARTOGRAPHY_TABLE);
            assertEquals(InteractionResult.SUCCESS, FossilService.use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, hit(desk)));
            assertTrue(TestServer.run("tick 1").contains("menu: fossil.braritec_rpg.workshop"));
            assertTrue(FossilService.journal(player).getString().endsWith("fossil.braritec_rpg.empty"));
        });
    }

    @Test
    /* A book on a lone bone block finds no skeleton shape; a second survey within 40 ticks is told to wait. */
    void boneSurveyNeedsShapeAndIsRateLimited() {
        IndustryAdmission.at(1825, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos bone = place(1826, 3805, Blocks.BONE_BLOCK);
            assertEquals(InteractionResult.SUCCESS, use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, bone));
            assertTrue(TestServer.run("tick 1").contains("chat: fossil.braritec_rpg.no_shape"));
            use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, bone);
            assertTrue(TestServer.run("tick 1").contains("chat: fossil.braritec_rpg.wait"));
        });
    }

    @Test
    /* A book on a decorated pot opens the pottery workshop; a brush on its top only hints to use a side. */
    void potWorkshopAndTopHint() {
        IndustryAdmission.at(1835, 3805, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos pot = place(1836, 3805, Blocks.DECORATED_POT);
            assertEquals(InteractionResult.SUCCESS, use(player, new ItemStack(Items.BOOK), InteractionHand.MAIN_HAND, pot));
            assertTrue(TestServer.run("tick 1").contains("menu: pottery.braritec_rpg.workshop"));
            player.closeContainer();
            assertEquals(InteractionResult.SUCCESS, use(player, new ItemStack(Items.BRUSH), InteractionHand.MAIN_HAND, pot));
            assertTrue(TestServer.run("tick 1").contains("chat: pottery.braritec_rpg.side"));
        });
    }
}
