/*
 * Checks the wayplate tick: a player standing on a plate gets the reason the trip cannot happen on
 * the action bar, at most once every 20 ticks, and nothing when off the plate.
 */
package dev.braritec.rpg.wayplate;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WayplateTickTest {
    @Test
    void standingOnAPlateReportsWhyNotAtMostEveryTwentyTicks() {
        // The whole check runs inside IndustryAdmission.at for the plate's column.
        IndustryAdmission.at(1290, 3230, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            BlockPos plate = new BlockPos(1290, 70, 3230);
            try {
                // The output of this first run is ignored, so only the second run decides that
                // nothing is reported off a plate.
                TestServer.run("tick 2");
                assertFalse(TestServer.run("tick 2").contains("wayplate.braritec_rpg."));
                level.setBlock(plate, BuiltInRegistries.BLOCK.getValue(WayplateColor.VIOLET.id()).defaultBlockState(), Block.UPDATE_ALL);
                // A y of 70.0625 puts the feet just above the plate's base, matching its thin
                // shape.
                player.teleportTo(1290.5, 70.0625, 3230.5);
                player.setOnGround(true);
                // The first report comes within two ticks of standing on the plate.
                assertTrue(TestServer.run("tick 2").contains("actionbar: wayplate.braritec_rpg."));
                // The next ten ticks bring no report, and the ten after that bring one again. That
                // fits a report every 20 ticks and no more often.
                assertFalse(TestServer.run("tick 10").contains("wayplate.braritec_rpg."));
                assertTrue(TestServer.run("tick 10").contains("actionbar: wayplate.braritec_rpg."));
            } finally {
                // Only the plate is cleared, so the player still stands at the same spot after the
                // test.
                level.setBlock(plate, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
