/*
 * Checks the angling desk (AnglingService.use/journal): a fishing rod on a cartography table prints
 * the angling journal, or writes it into a blank book held in the off hand; other blocks are left alone.
 */
package dev.braritec.rpg.industry.fishing;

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

class AnglingServiceTest {
    private static BlockHitResult hit(BlockPos pos) {
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    /* Stone: not handled; desk: the journal in chat, then with a blank book in the off hand a written copy. */
    @Test
    void deskPrintsOrWritesJournal() {
        IndustryAdmission.at(1835, 1885, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos desk = new BlockPos(1837, 70, 1885);
            player.level().setBlock(desk, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack rod = new ItemStack(Items.FISHING_ROD);
            player.setItemInHand(InteractionHand.MAIN_HAND, rod);
            assertNull(AnglingService.use(player, rod, InteractionHand.MAIN_HAND, hit(desk.below())));
            assertEquals(InteractionResult.SUCCESS, AnglingService.use(player, rod, InteractionHand.MAIN_HAND, hit(desk)));
            assertTrue(TestServer.run("tick 1").contains("chat: angling.braritec_rpg.progress[0, 0, 0]"));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
            assertEquals(InteractionResult.SUCCESS, AnglingService.use(player, rod, InteractionHand.MAIN_HAND, hit(desk)));
            assertTrue(player.getOffhandItem().isEmpty());
            assertEquals(1, player.getInventory().countItem(Items.WRITTEN_BOOK));
        });
    }
}
