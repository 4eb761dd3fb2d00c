/*
 * Checks the hull inspection of a ship (ShipService.inspect): a fence-gate hull under a helm is
 * refused with "water" on dry ground or over flowing water; resting on water sources it passes
 * that check and is held up only by the missing headroom above the helm; with headroom it is read
 * into stored cells.
 */
package dev.braritec.rpg.industry.naval;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import org.junit.jupiter.api.Test;

/**
 * The hull checked here is a 4 by 2 deck of fence gates at y 70, x 2900 to 2903 and z 4900 to
 * 4901, with the cartography-table helm on top of it at x 2901.
 */
class ShipHullWaterTest {
    @Test
    void hullMustRestOnWaterSources() {
        var level = TestServer.host().server().overworld();
        BlockPos helm = new BlockPos(2901, 71, 4900);
        IndustryAdmission.at(2900, 4906, () -> {
            var player = TestServer.host().player();
            try {
                // The box from x 2899 to 2904, y 69 to 73 and z 4899 to 4902 is cleared first so
                // blocks left from earlier runs cannot join the hull.
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2899, 69, 4899), new BlockPos(2904, 73, 4902)))
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2900, 70, 4900), new BlockPos(2903, 70, 4901))) {
                    level.setBlock(pos, Blocks.OAK_FENCE_GATE.defaultBlockState(), Block.UPDATE_ALL);
                    // Stone under every gate makes the hull rest on dry ground, the first case
                    // refused as "water".
                    level.setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                }
                level.setBlock(helm, Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), Block.UPDATE_ALL);
                assertEquals("water", ShipService.inspect(player, helm).problem());
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2900, 69, 4900), new BlockPos(2903, 69, 4901)))
                    level.setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                // LEVEL 2 turns one corner cell into flowing water; that single non-source cell is
                // enough for the "water" refusal again.
                level.setBlock(new BlockPos(2903, 69, 4901), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 2), Block.UPDATE_ALL);
                assertEquals("water", ShipService.inspect(player, helm).problem());
                level.setBlock(new BlockPos(2903, 69, 4901), Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                // With every cell back to a source, only the stone above the helm remains, so the
                // problem reported changes to "headroom".
                level.setBlock(helm.above(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
                assertEquals("headroom", ShipService.inspect(player, helm).problem());
                level.setBlock(helm.above(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                var ready = ShipService.inspect(player, helm);
                // An empty problem string means the inspection passed.
                assertEquals("", ready.problem());
                // Nine cells are the eight fence gates plus the helm.
                assertEquals(9, ready.cells().size());
            } finally {
                // The same box is cleared again, which also removes the water and the stone placed
                // at y 69 under the hull.
                for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(2899, 69, 4899), new BlockPos(2904, 73, 4902)))
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
