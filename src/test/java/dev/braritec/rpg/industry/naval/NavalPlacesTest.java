/*
 * Checks the naval buoy rule (NavalPlaces.missing, kind 1): a lantern on green wool needs open
 * water beside the wool; water covered by a block or lava does not count.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class NavalPlacesTest {
    @Test
    void buoyNeedsOpenWaterBesideWool() {
        var level = TestServer.host().server().overworld();
        // Mid-chunk, so the five blocks around the lantern that must be loaded lie in the chunk its blocks load.
        BlockPos lantern = new BlockPos(2984, 71, 4984), side = lantern.below().east();
        try {
            level.setBlock(lantern.below(), Blocks.WOOL.pick(DyeColor.GREEN).defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(lantern, Blocks.LANTERN.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("water", NavalPlaces.missing(level, lantern, 1));
            level.setBlock(side, Blocks.LAVA.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("water", NavalPlaces.missing(level, lantern, 1));
            level.setBlock(side, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(side.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("water", NavalPlaces.missing(level, lantern, 1));
            level.setBlock(side.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals("ready", NavalPlaces.missing(level, lantern, 1));
        } finally {
            for (BlockPos pos : new BlockPos[] {lantern, lantern.below(), side, side.above()}) level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
