/*
 * Checks the dungeon core terminal (DungeonCoreBlock.useWithoutItem): a core with no registered
 * challenge reports so, and a player too far away gets nothing.
 */
package dev.braritec.rpg.industry.dungeon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.challenge.ChallengeGeneratorBlocks;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * The test drives the block's use directly and reads each outcome from the printed output of a
 * one-tick host run.
 */
class DungeonCoreBlockTest {
    /* Near: "unregistered"; eight blocks away: silence. */
    @Test
    void unregisteredCoreReports() {
        IndustryAdmission.at(1905, 1845, () -> {
            ServerPlayer player = TestServer.host().player();
            ServerLevel level = player.level();
            // Both cores sit a short step from the admitted spot, near two blocks along x and far
            // eight along z, so distance is what separates them.
            BlockPos near = new BlockPos(1907, 70, 1845), far = new BlockPos(1905, 70, 1853);
            level.setBlock(near, ChallengeGeneratorBlocks.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(far, ChallengeGeneratorBlocks.BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            // The far core is tried first and its tick checked alone, so a message from the near
            // core cannot be taken for the far one's.
            level.getBlockState(far).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(far), Direction.NORTH, far, false));
            // The check uses the bare key prefix, so any core message at all, not only
            // unregistered, fails it.
            assertFalse(TestServer.run("tick 1").contains("dungeon.braritec_rpg.core"));
            level.getBlockState(near).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(near), Direction.WEST, near, false));
            // The near core's report arrives on the action bar.
            assertTrue(TestServer.run("tick 1").contains("actionbar: dungeon.braritec_rpg.core.unregistered"));
        });
    }
}
