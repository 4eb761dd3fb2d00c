/*
 * Checks the big dripleaf's redstone check on a neighbour change (BigDripleafBlock.neighborChanged
 * through ElectricSecondaryConsumers.leafSignal): a tilted leaf the player placed, given a signal
 * by the player's lever while its consumer has no supply, asks for workshop power and stays
 * tilted; pulling the lever back releases the request.
 */
package dev.braritec.rpg.industry.electric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Tilt;
import org.junit.jupiter.api.Test;

class ElectricDripleafTest {
    @Test
    void anUnsuppliedLeafAsksForPowerAndStaysTilted() {
        IndustryAdmission.at(1925, 1925, () -> {
            ServerLevel level = TestServer.host().server().overworld();
            BlockPos leaf = new BlockPos(1926, 70, 1925);
            TestServer.run("hold minecraft:big_dripleaf");
            TestServer.run("use 1926 69 1925");
            try {
                level.setBlock(leaf, level.getBlockState(leaf).setValue(BigDripleafBlock.TILT, Tilt.FULL), Block.UPDATE_CLIENTS);
                TestServer.run("hold minecraft:lever");
                TestServer.run("use 1927 69 1925");
                TestServer.run("hold minecraft:air");
                TestServer.run("use 1927 70 1925");
                assertEquals(Tilt.FULL, level.getBlockState(leaf).getValue(BigDripleafBlock.TILT));
                ElectricNode node = ElectricService.ledger().at(level, leaf);
                assertEquals(ElectricService.config().workshopPower(), node.number("requested_power"));
                TestServer.run("use 1927 70 1925");
                assertEquals(0, node.number("requested_power"));
            } finally {
                level.setBlock(leaf.east(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                level.setBlock(leaf, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
