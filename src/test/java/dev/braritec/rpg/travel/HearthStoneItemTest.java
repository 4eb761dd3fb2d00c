/*
 * Checks the hearth stone trip home: without a home it fails and keeps the stone; with a bed home it
 * teleports beside the bed, consumes one stone and starts the cooldown; a missing bed is refused.
 */
package dev.braritec.rpg.travel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

class HearthStoneItemTest {
    /**
     * The bed home sits at a fixed overworld position used only by this test.
     */
    private static final BlockPos BED = new BlockPos(1220, 100, 1220);

    @Test
    void tripHomeNeedsAStandingBedAndCostsOneStone() {
        var player = TestServer.host().player();
        var level = player.level();
        var saved = player.position();
        var home = player.getRespawnConfig();
        ItemStack stones = new ItemStack(HearthStoneItems.HEARTH_STONE, 3);
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, stones);
            // With no respawn home, the stone fails.
            player.setRespawnPosition(null, false);
            assertEquals(InteractionResult.FAIL, HearthStoneItems.HEARTH_STONE.use(level, player, InteractionHand.MAIN_HAND));
            // A home set at BED before any bed stands there is also refused.
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.OVERWORLD, BED, 0.0F, 0.0F), false), false);
            assertEquals(InteractionResult.FAIL, HearthStoneItems.HEARTH_STONE.use(level, player, InteractionHand.MAIN_HAND));
            // Neither refused trip consumed a stone.
            assertEquals(3, stones.getCount());
            // A 5x5 stone floor under the bed covers the area within Manhattan distance 2 that the
            // landing check accepts.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.setBlock(BED.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(BED, Blocks.RED_BED.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(InteractionResult.SUCCESS_SERVER, HearthStoneItems.HEARTH_STONE.use(level, player, InteractionHand.MAIN_HAND));
            assertTrue(player.blockPosition().distManhattan(BED) <= 2);
            // The successful trip costs exactly one stone, taking the stack from 3 to 2.
            assertEquals(2, stones.getCount());
            // A successful trip puts the stone on cooldown.
            assertTrue(player.getCooldowns().isOnCooldown(stones));
        } finally {
            // Restores the home, hand, blocks and position, then ticks so the next test starts
            // from the restored world.
            player.setRespawnPosition(home, false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.setBlock(BED, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) level.setBlock(BED.offset(dx, -1, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.teleportTo(saved.x, saved.y, saved.z);
            TestServer.run("tick 1");
        }
    }
}
