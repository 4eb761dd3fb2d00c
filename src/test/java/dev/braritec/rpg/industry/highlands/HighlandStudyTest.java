/*
 * Checks the highland route marker (HighlandStudy.block): a brush on chiseled tuff with a blank book
 * in the off hand writes the highland journal; a marker too far away is refused and other blocks are
 * left alone.
 */
package dev.braritec.rpg.industry.highlands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

class HighlandStudyTest {
    private static InteractionResult brush(BlockPos pos) {
        ServerPlayer player = TestServer.host().player();
        return HighlandStudy.block(player, player.getMainHandItem(), InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /* Stone: not handled; tuff 10 blocks away: FAIL; near tuff with a blank book: a written journal. */
    @Test
    void tuffMarkerWritesJournal() {
        IndustryAdmission.at(1845, 1885, () -> {
            ServerPlayer player = TestServer.host().player();
            BlockPos near = new BlockPos(1847, 70, 1885), far = new BlockPos(1855, 70, 1891);
            player.level().setBlock(near, Blocks.CHISELED_TUFF.defaultBlockState(), Block.UPDATE_ALL);
            player.level().setBlock(far, Blocks.CHISELED_TUFF.defaultBlockState(), Block.UPDATE_ALL);
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BRUSH));
            player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.BOOK));
            assertNull(brush(near.below()));
            assertEquals(InteractionResult.FAIL, brush(far));
            assertEquals(InteractionResult.SUCCESS, brush(near));
            assertEquals(0, player.getInventory().countItem(Items.BOOK));
            assertEquals(1, player.getInventory().countItem(Items.WRITTEN_BOOK));
        });
    }
}
