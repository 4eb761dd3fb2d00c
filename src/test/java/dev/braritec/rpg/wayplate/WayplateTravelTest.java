/*
 * Checks a wayplate trip as a player takes it: with a claimed, powered beacon and two plates of one
 * colour in its area, standing on one plate carries the player within a travel attempt (one every 20
 * ticks) onto the other, whose thin shape leaves room above it.
 */
package dev.braritec.rpg.wayplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class WayplateTravelTest {
    @Test
    void standingOnAPlateCarriesThePlayerToItsPair() {
        IndustryAdmission.at(2600, 4600, () -> {
            ServerPlayer player = TestServer.host().player();
            var level = player.level();
            // Rotation is saved here and restored in finally, because it is set to zero below.
            float yaw = player.getYRot(), pitch = player.getXRot();
            // With yaw and pitch at zero the player looks level toward +Z, the direction the
            // beacon is offset three blocks from the eye position.
            player.setYRot(0);
            player.setXRot(0);
            BlockPos beacon = BlockPos.containing(player.getEyePosition()).offset(0, 0, 3);
            BlockPos from = new BlockPos(2603, 70, 4600), to = new BlockPos(2597, 70, 4600);
            Block plate = BuiltInRegistries.BLOCK.getValue(WayplateColor.VIOLET.id());
            try {
                // The 3 by 3 iron base one block below the beacon is the one-tier pyramid that
                // powers it.
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                    level.setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
                // One tick passes before the claim, letting the level process the new beacon and
                // its base.
                TestServer.run("tick 1");
                // An emerald is put in the main hand before the claim command, and the claim must
                // report success.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
                assertTrue(TestServer.run("/faro reclamar").contains("claim.claimed"));
                // Both plates are violet and lie six blocks apart on x at y 70, on either side of
                // the admitted column at 2600.
                level.setBlock(from, plate.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(to, plate.defaultBlockState(), Block.UPDATE_ALL);
                TestServer.run("move " + from.getX() + " " + from.getY() + " " + from.getZ());
                // Twenty-one ticks cover at least one attempt at the 20-tick interval, so the trip
                // has happened by the check below.
                TestServer.run("tick 21");
                assertEquals(to, WayplateService.standing(player));
            } finally {
                // The player is moved off the plates and the claim is abandoned before the blocks
                // are removed.
                player.teleportTo(2600.5, 70, 4600.5);
                TestServer.run("/faro abandonar confirmar");
                player.setYRot(yaw);
                player.setXRot(pitch);
                // The plates and the beacon are set back to air.
                for (BlockPos pos : new BlockPos[] {from, to, beacon}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
