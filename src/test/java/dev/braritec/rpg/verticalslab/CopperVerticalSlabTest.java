/*
 * Checks a copper vertical slab: it ages one stage on a random tick, is waxed and unwaxed, and is
 * scraped back a stage, keeping its facing.
 */
package dev.braritec.rpg.verticalslab;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each assertion runs against the live overworld of the shared test server, so the slab is placed
 * at a fixed spot and always replaced with air at the end.
 */
class CopperVerticalSlabTest {
    /**
     * The cast means only slab blocks may be passed; any other block fails with a
     * ClassCastException before the lookup runs.
     */
    private static VerticalSlabBlock vertical(net.minecraft.world.level.block.Block slab) {
        return VerticalSlabBlocks.verticalFor((SlabBlock) slab);
    }

    @Test
    void aCopperVerticalSlabAgesIsWaxedAndIsScraped() {
        ServerLevel level = TestServer.host().server().overworld();
        var copper = Blocks.CUT_COPPER_SLAB;
        BlockPos pos = new BlockPos(3460, 70, 3300);
        // Starting at the unaffected stage facing east lets every later step check both the block
        // it moves to and that the facing is kept.
        BlockState fresh = vertical(copper.weathering().unaffected()).defaultBlockState().setValue(VerticalSlabBlock.FACING, Direction.EAST);
        level.setBlock(pos, fresh, Block.UPDATE_ALL);
        try {
            assertTrue(fresh.isRandomlyTicking());
            // The random source has a fixed seed, so the tick repeats identically; the assertions
            // below expect it to move the slab from unaffected to exposed.
            fresh.randomTick(level, pos, RandomSource.create(1));
            BlockState exposed = level.getBlockState(pos);
            assertEquals(vertical(copper.weathering().exposed()), exposed.getBlock());
            assertEquals(Direction.EAST, exposed.getValue(VerticalSlabBlock.FACING));
            BlockState waxed = VerticalSlabBlocks.waxed(exposed).orElseThrow();
            assertEquals(vertical(copper.waxed().exposed()), waxed.getBlock());
            // A waxed slab has no next weathering stage, so random ticks cannot age it.
            assertTrue(VerticalSlabBlocks.nextWeathered(waxed).isEmpty());
            assertEquals(exposed, VerticalSlabBlocks.unwaxed(waxed).orElseThrow());
            // The states compare equal only if the facing also went back to east, so scraping
            // keeps the orientation.
            assertEquals(fresh, VerticalSlabBlocks.previousWeathered(exposed).orElseThrow());
            // Oxidized is the last stage, so nothing follows it.
            assertTrue(VerticalSlabBlocks.nextWeathered(vertical(copper.weathering().oxidized()).defaultBlockState()).isEmpty());
        } finally {
            // Restoring air in finally keeps the shared world free of the test slab even when an
            // assertion fails.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
