/*
 * Checks the railway signal desk (RailwayDeskBlock.useWithoutItem -> RailwayGuidance.open): using
 * it opens the railway guidance, and a spectator gets the permission notice.
 */
package dev.braritec.rpg.industry.rail;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RailwayDeskBlockTest {
    /* The desk opens guidance for a survival player and refuses a spectator. */
    @Test
    void useOpensGuidance() {
        // The admission point sits two blocks west of the desk, so the whole check runs inside the
        // area that IndustryAdmission.at is given.
        IndustryAdmission.at(2140, 2100, () -> {
            ServerPlayer p = TestServer.host().player();
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos pos = new BlockPos(2142, 70, 2100);
            // The desk is set straight into the level with UPDATE_ALL rather than placed by the
            // player, so only the block's use handler is being checked.
            level.setBlock(pos, RailwayVillager.desk().defaultBlockState(), Block.UPDATE_ALL);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            // The state is read back from the level so the call reaches the desk block's own
            // useWithoutItem; the menu line only shows in the host output after a tick.
            level.getBlockState(pos).useWithoutItem(level, p, hit);
            String out = TestServer.run("tick 1");
            assertTrue(out.contains("menu: living.example_rpg.railway.title"), out);
            // Closing the guidance first keeps the spectator check from seeing the menu left open
            // by the first use.
            p.closeContainer();
            p.setGameMode(GameType.SPECTATOR);
            try {
                level.getBlockState(pos).useWithoutItem(level, p, hit);
                assertTrue(TestServer.run("tick 1").contains("actionbar: purpose.example_rpg.status.reason.permission"));
            } finally {
                // Restoring survival in finally keeps the shared host player out of spectator mode
                // even when the assertion fails.
                p.setGameMode(GameType.SURVIVAL);
            }
        });
    }
}
