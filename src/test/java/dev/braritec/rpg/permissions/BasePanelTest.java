/*
 * Checks opening the base panel: a beacon within eight blocks opens the 54-slot panel menu, while a
 * farther beacon or a block that is not a beacon opens nothing.
 */
package dev.braritec.rpg.permissions;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BasePanelTest {
    @Test
    void nearbyBeaconOpensThePanelMenu() {
        // The body runs inside IndustryAdmission.at for column 1270, 3350.
        IndustryAdmission.at(1270, 3350, () -> {
            var player = TestServer.host().player();
            var level = player.level();
            // near lies 2 blocks from that column and far lies 10 blocks away, one on each side of
            // the eight-block reach.
            BlockPos near = new BlockPos(1272, 70, 3350);
            BlockPos far = new BlockPos(1270, 70, 3340);
            try {
                // Before any block is set, near is not a beacon, so the panel does not open.
                assertFalse(BasePanel.open(player, near));
                level.setBlock(near, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(far, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
                // far holds a real beacon but still opens nothing, so the refusal comes from
                // distance alone.
                assertFalse(BasePanel.open(player, far));
                assertTrue(BasePanel.open(player, near));
                // tick 0 collects the output, in which the opened menu shows up by its title key.
                assertTrue(TestServer.run("tick 0").contains("menu: progress.braritec_rpg.base.title"));
                var menu = assertInstanceOf(BasePanelMenu.class, player.containerMenu);
                // The menu has 54 panel slots plus the 36 slots of the player's inventory.
                assertEquals(54 + 36, menu.slots.size());
            } finally {
                player.closeContainer();
                level.setBlock(near, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(far, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
