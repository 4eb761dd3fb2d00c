/*
 * Checks the wayplate content registered at start (a block and item per colour) and a travel
 * attempt: off a plate nothing happens, on a plate outside any beacon claim the trip is refused.
 */
package dev.braritec.rpg.wayplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WayplateServiceTest {
    @Test
    void everyColourHasARegisteredPlateBlockAndItem() {
        // Called only to start the shared server so that registration has run.
        TestServer.host();
        for (WayplateColor color : WayplateColor.values()) {
            // The colour's path is the failure message, which names the colour that has no plate
            // block or item.
            assertTrue(BuiltInRegistries.BLOCK.getValue(color.id()) instanceof WayplateBlock, color.path());
            assertTrue(BuiltInRegistries.ITEM.containsKey(color.id()), color.path());
        }
    }

    @Test
    void travelNeedsAPlateUnderfootAndACoveringBeacon() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        // The player's position is saved here and restored in finally, because the player is
        // shared with other tests.
        var saved = player.position();
        BlockPos plate = new BlockPos(1_000, 90, 1_000);
        try {
            level.setBlock(plate.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // The feet are set 0.125 above the block's base and the player is marked on ground, so
            // the player stands where a thin plate would be.
            player.setPos(plate.getX() + 0.5, plate.getY() + 0.125, plate.getZ() + 0.5);
            player.setOnGround(true);
            // No plate is placed yet, so the attempt stops at the standing check.
            assertEquals(WayplateService.Result.NOT_STANDING, WayplateService.tryTravel(player));
            level.setBlock(plate, BuiltInRegistries.BLOCK.getValue(WayplateColor.VIOLET.id()).defaultBlockState(), Block.UPDATE_ALL);
            // With a violet plate underfoot but no beacon claim covering this spot, the attempt
            // now stops at the beacon check.
            assertEquals(WayplateService.Result.NO_BEACON, WayplateService.tryTravel(player));
        } finally {
            level.setBlock(plate, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            player.setPos(saved.x, saved.y, saved.z);
        }
    }
}
