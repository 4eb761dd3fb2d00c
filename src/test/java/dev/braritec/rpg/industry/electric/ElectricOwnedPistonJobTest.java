/*
 * Checks that a player's own redstone powers the player's own piston once placed (ElectricPlacementMixin tells the
 * neighbours after binding the placed block): beside the player's fuelled generator and battery, the player places a
 * piston and then a redstone block beside it, and the piston extends (once the network has paid the reserve it asks for).
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import org.junit.jupiter.api.Test;

class ElectricOwnedPistonJobTest {
    @Test
    void aPlayersRedstoneBlockBesideThePlayersPistonExtendsIt() {
        IndustryAdmission.at(7590, 7530, () -> {
            var level = TestServer.host().server().overworld();
            BlockPos piston = new BlockPos(7594, 70, 7530);
            try {
                for (String line : new String[] {"hold braritec_rpg:electric_thermal_generator", "use 7592 69 7530",
                        "hold braritec_rpg:electric_battery_basic", "use 7593 69 7530", "hold minecraft:coal 8", "use 7592 70 7530",
                        "click 54", "click 0", "close", "tick 40", "hold minecraft:piston", "use 7594 69 7530",
                        "hold minecraft:redstone_block", "use 7594 69 7531", "tick 60"}) TestServer.run(line);
                assertTrue(level.getBlockState(piston).getValue(PistonBaseBlock.EXTENDED));
            } finally {
                for (int dx = 2; dx <= 4; dx++) for (int dz = -1; dz <= 1; dz++)
                    level.setBlock(new BlockPos(7590 + dx, 70, 7530 + dz), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
