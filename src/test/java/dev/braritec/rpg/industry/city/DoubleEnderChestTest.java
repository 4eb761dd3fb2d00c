/*
 * Checks the double ender chest pairing (DoubleEnderChest.partner/type): two side-by-side ender chests
 * facing the same way pair as the halves of one vault; other facings or a row of three stay single,
 * while a third chest facing another way leaves the pair whole.
 */
package dev.braritec.rpg.industry.city;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.state.properties.ChestType;
import org.junit.jupiter.api.Test;

class DoubleEnderChestTest {
    private static void chest(ServerLevel level, BlockPos pos, Direction facing) {
        level.setBlock(pos, Blocks.ENDER_CHEST.defaultBlockState().setValue(EnderChestBlock.FACING, facing), Block.UPDATE_ALL);
    }

    /* A south-facing pair is LEFT/RIGHT; other facings or a row of three stay single. */
    @Test
    void pairingRules() {
        ServerLevel level = TestServer.host().server().overworld();
        BlockPos west = new BlockPos(1860, 70, 1860), east = west.east();
        chest(level, west, Direction.SOUTH);
        chest(level, east, Direction.NORTH);
        assertEquals(ChestType.SINGLE, DoubleEnderChest.type(level, west));
        chest(level, east, Direction.SOUTH);
        assertEquals(east, DoubleEnderChest.partner(level, west));
        assertEquals(ChestType.RIGHT, DoubleEnderChest.type(level, west));
        assertEquals(ChestType.LEFT, DoubleEnderChest.type(level, east));
        chest(level, east.east(), Direction.SOUTH);
        assertNull(DoubleEnderChest.partner(level, west));
        assertNull(DoubleEnderChest.partner(level, west.below()));
        // A third chest facing another way does not continue the row: both halves still pair.
        chest(level, east.east(), Direction.NORTH);
        assertEquals(east, DoubleEnderChest.partner(level, west));
        assertEquals(west, DoubleEnderChest.partner(level, east));
    }
}
