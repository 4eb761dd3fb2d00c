/*
 * Checks lighting the cobblestone lobby portal (CobblestoneLobbyPortal.ignite, the entry the
 * lobby's block-use hook calls): a fire charge inside a complete cobblestone frame fills the 2x3
 * interior with portal blocks and is used up, an incomplete frame or another item stays unlit.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.TestServer;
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

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CobblestoneLobbyPortalTest {
    /**
     * Lays cobblestone around a 2-wide, 3-tall interior whose lower-left cell is origin. dx -1 and
     * 2 are the side columns, and dy -1 and 3 are the floor and top rows. With complete false, the
     * dy 3 row is skipped, leaving the top open. For x 1770, the columns are at 1769 and 1772 and
     * the rows run from y 69 to 73.
     */
    private static BlockPos frame(ServerLevel level, int x, boolean complete) {
        BlockPos origin = new BlockPos(x, 70, 1650);
        for (int dx = -1; dx <= 2; dx++) for (int dy = -1; dy <= 3; dy++)
            if ((dx == -1 || dx == 2 || dy == -1 || dy == 3) && (complete || dy != 3))
                level.setBlock(origin.east(dx).above(dy), Blocks.COBBLESTONE.defaultBlockState(), Block.UPDATE_ALL);
        return origin;
    }

    private static InteractionResult light(ServerPlayer player, BlockPos origin) {
        // The hit aims at the top face of the frame's floor block, under origin, like a player
        // clicking the inside of the frame's bottom.
        BlockPos floor = origin.below();
        return CobblestoneLobbyPortal.ignite(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(floor), Direction.UP, floor, false));
    }

    @Test
    void completeFrameLightsAndIncompleteDoesNot() {
        ServerPlayer player = TestServer.host().player();
        // The player stands between the two frames, which are built at x 1762 and 1770 along z
        // 1650.
        player.teleportTo(1766.5, 70, 1655.5);
        BlockPos open = frame(player.level(), 1770, false);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FIRE_CHARGE, 2));
        // The frame without its top row stays unlit even with a fire charge in hand.
        assertEquals(InteractionResult.PASS, light(player, open));
        BlockPos lit = frame(player.level(), 1762, true);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.STICK));
        // A complete frame is not lit by an item other than a fire charge.
        assertEquals(InteractionResult.PASS, light(player, lit));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.FIRE_CHARGE, 2));
        assertEquals(InteractionResult.SUCCESS_SERVER, light(player, lit));
        // All six interior cells, two wide and three tall, must now be portal blocks.
        for (int dx = 0; dx < 2; dx++) for (int dy = 0; dy < 3; dy++)
            assertTrue(player.level().getBlockState(lit.east(dx).above(dy)).is(CobblestoneLobbyPortal.PORTAL));
        // The failed attempt on the open frame left its interior empty.
        assertTrue(player.level().getBlockState(open).isAir());
        // Only one of the two fire charges is used up.
        assertEquals(1, player.getMainHandItem().getCount());
        player.getInventory().clearContent();
    }
}
