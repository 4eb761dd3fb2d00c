/*
 * Checks the Nether voyage station rules (VoyageEnvironment.missing, kind 1): a basalt marker
 * with a landing asks for lava until a full 3x3 lava pad lies opposite the landing, and eight lava
 * blocks are not enough.
 */
package dev.braritec.rpg.industry.voyage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * Builds a Nether station around the kind 1 marker and asks VoyageEnvironment.missing what it
 * still lacks. A 9x7x9 box is cleared, a netherrack landing is laid two blocks west, and a lava
 * pad two blocks east is filled to eight of nine blocks, then to nine.
 */
class VoyageLavaBerthTest {
    @Test
    void netherStationNeedsLavaPad() {
        var nether = TestServer.host().server().getLevel(Level.NETHER);
        BlockPos anchor = new BlockPos(2970, 100, 4970);
        // Pad and landing each span a 3x3 at y 100, level with the marker: x 2971..2973 east and
        // 2967..2969 west.
        BlockPos pad = anchor.east(2), landing = anchor.west(2);
        try {
            // Only y 98 and 99 become netherrack and everything from y 100 up becomes air, so the
            // only blocks at marker height are the ones placed next.
            for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-4, -2, -4), anchor.offset(4, 4, 4)))
                nether.setBlock(pos, pos.getY() < 100 ? Blocks.NETHERRACK.defaultBlockState() : Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(anchor, VoyageEnvironment.marker(1).defaultBlockState(), Block.UPDATE_ALL);
            for (BlockPos pos : BlockPos.betweenClosed(landing.offset(-1, 0, -1), landing.offset(1, 0, 1)))
                nether.setBlock(pos, Blocks.NETHERRACK.defaultBlockState(), Block.UPDATE_ALL);
            // This range covers z offsets -1 and 0 only, six lava blocks; the next two lines add
            // (-1,1) and (0,1) for eight, leaving corner (1,1) empty.
            for (BlockPos pos : BlockPos.betweenClosed(pad.offset(-1, 0, -1), pad.offset(1, 0, 0)))
                nether.setBlock(pos, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(pad.offset(-1, 0, 1), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            nether.setBlock(pad.offset(0, 0, 1), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("lava", VoyageEnvironment.missing(nether, anchor, 1));
            nether.setBlock(pad.offset(1, 0, 1), Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            // The ninth block completes the 3x3 pad, so the station is ready.
            assertEquals("ready", VoyageEnvironment.missing(nether, anchor, 1));
        } finally {
            // The whole box, floor and marker included, is set to air.
            for (BlockPos pos : BlockPos.betweenClosed(anchor.offset(-4, -2, -4), anchor.offset(4, 4, 4)))
                nether.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
