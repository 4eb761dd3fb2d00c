/*
 * Checks the hearth stone trip to a respawn anchor home: an empty anchor is refused and keeps the
 * stone, a charged one takes the player beside it in the Nether and costs one stone.
 */
package dev.braritec.rpg.travel;

import dev.braritec.rpg.TestServer;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.storage.LevelData;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HearthStoneAnchorTest {
    /**
     * The anchor sits at a fixed Nether position used only by this test.
     */
    private static final BlockPos ANCHOR = new BlockPos(1240, 100, 3240);

    @Test
    void chargedAnchorTakesThePlayerHome() {
        var player = TestServer.host().player();
        var overworld = player.level();
        var nether = TestServer.host().server().getLevel(Level.NETHER);
        var saved = player.position();
        var home = player.getRespawnConfig();
        ItemStack stones = new ItemStack(HearthStoneItems.HEARTH_STONE, 2);
        try {
            // A 5x5 stone floor under the anchor covers every cell within the Manhattan distance
            // of 2 that the landing check allows.
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) nether.setBlock(ANCHOR.offset(dx, -1, dz), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(ANCHOR, Blocks.RESPAWN_ANCHOR.defaultBlockState().setValue(RespawnAnchorBlock.CHARGE, 0), Block.UPDATE_ALL);
            // Points the respawn home at the Nether anchor while the player stays in the
            // overworld.
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(LevelData.RespawnData.of(Level.NETHER, ANCHOR, 0.0F, 0.0F), false), false);
            player.setItemInHand(InteractionHand.MAIN_HAND, stones);
            assertEquals(InteractionResult.FAIL, HearthStoneItems.HEARTH_STONE.use(overworld, player, InteractionHand.MAIN_HAND));
            assertTrue(TestServer.run("tick 0").contains("hearth.braritec_rpg.invalid_home"));
            // The refused trip leaves both stones in the stack.
            assertEquals(2, stones.getCount());
            nether.setBlock(ANCHOR, Blocks.RESPAWN_ANCHOR.defaultBlockState().setValue(RespawnAnchorBlock.CHARGE, 2), Block.UPDATE_ALL);
            // After the anchor is charged to 2, the same use from the overworld succeeds.
            assertEquals(InteractionResult.SUCCESS_SERVER, HearthStoneItems.HEARTH_STONE.use(overworld, player, InteractionHand.MAIN_HAND));
            assertSame(nether, player.level());
            assertTrue(player.blockPosition().distManhattan(ANCHOR) <= 2);
            // The stack drops from 2 to 1, so a trip costs exactly one stone.
            assertEquals(1, stones.getCount());
        } finally {
            player.setRespawnPosition(home, false);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            // Returns the player to the overworld at the saved position.
            player.teleportTo(overworld, saved.x, saved.y, saved.z, Set.of(), 0.0F, 0.0F, true);
            nether.setBlock(ANCHOR, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) nether.setBlock(ANCHOR.offset(dx, -1, dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Clears the hearth stone cooldown so later tests can use a stone at once.
            player.getCooldowns().removeCooldown(player.getCooldowns().getCooldownGroup(stones));
            TestServer.run("tick 0");
        }
    }
}
