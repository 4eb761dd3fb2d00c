/*
 * Checks the harvest and growth hooks: breaking a mature crop on farmland, a grown pitcher crop
 * too, records the harvest (family rotated, fertility spent) and a rotated, fertile plot pays bonus
 * produce; young crops record nothing, and only growing crops on farmland get a growth bonus,
 * larger on fertile soil.
 */
package dev.braritec.rpg.agriculture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.PitcherCropBlock;
import org.junit.jupiter.api.Test;

class AgricultureHarvestTest {
    @Test
    void matureHarvestIsRecordedAndRotatedFertilePlotPaysBonus() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        var state = AgricultureState.get(TestServer.host().server());
        // The dimension id string, such as minecraft:overworld, keys the plot in AgricultureState.
        String dim = level.dimension().identifier().toString();
        BlockPos farmland = new BlockPos(1090, 64, 1090), crop = farmland.above();
        try {
            level.setBlock(farmland, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
            // Four composts take fertility to the cap of 4, and the grain harvest records GRAIN
            // and spends one, leaving 3.
            for (int i = 0; i < 4; i++) state.compost(dim, farmland, 1L);
            state.harvest(dim, farmland, CropFamily.GRAIN, 1L);
            // Carrots at age 2 are young, so breaking them must leave fertility at 3.
            var young = ((CropBlock) Blocks.CARROTS).getStateForAge(2);
            level.setBlock(crop, young, Block.UPDATE_ALL);
            player.gameMode.destroyBlock(crop);
            assertEquals(3, state.plot(dim, farmland).fertility());
            // Carrots at age 7 are mature: the harvest records ROOT, which differs from the last
            // family, GRAIN, and spends fertility from 3 to 2.
            var mature = ((CropBlock) Blocks.CARROTS).getStateForAge(7);
            level.setBlock(crop, mature, Block.UPDATE_ALL);
            player.gameMode.destroyBlock(crop);
            assertEquals(CropFamily.ROOT, state.plot(dim, farmland).lastFamily());
            assertEquals(2, state.plot(dim, farmland).fertility());
            // The check reads the carrots in the player's inventory after the break.
            assertTrue(player.getInventory().countItem(Items.CARROT) > 0);
            // Only the prefix of the harvest action bar key is checked.
            assertTrue(TestServer.run("tick 1").contains("actionbar: agriculture.braritec_rpg.harvest_"));
            // A pitcher crop at MAX_AGE counts as grown, so its harvest records FLOWER.
            level.setBlock(crop, Blocks.PITCHER_CROP.defaultBlockState().setValue(PitcherCropBlock.AGE, PitcherCropBlock.MAX_AGE), Block.UPDATE_ALL);
            player.gameMode.destroyBlock(crop);
            assertEquals(CropFamily.FLOWER, state.plot(dim, farmland).lastFamily());
        } finally {
            // Empties the inventory and clears both blocks so later tests start clean.
            player.getInventory().clearContent();
            level.setBlock(farmland, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            level.setBlock(crop, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    @Test
    void onlyGrowingCropsOnFarmlandGetAGrowthBonus() {
        var level = TestServer.host().server().overworld();
        BlockPos farmland = new BlockPos(1092, 64, 1090), crop = farmland.above();
        try {
            // Stone under the crop means it is not on farmland, so even young wheat gets 0.
            level.setBlock(farmland, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            assertEquals(0, AgricultureService.naturalGrowthBonusPercent(level, crop, ((CropBlock) Blocks.WHEAT).getStateForAge(1)));
            level.setBlock(farmland, Blocks.FARMLAND.defaultBlockState(), Block.UPDATE_ALL);
            // Wheat at age 7 has stopped growing, so it gets 0 even on farmland.
            assertEquals(0, AgricultureService.naturalGrowthBonusPercent(level, crop, ((CropBlock) Blocks.WHEAT).getStateForAge(7)));
            // The bonus on this plot before the composts below, used as the baseline.
            int plain = AgricultureService.naturalGrowthBonusPercent(level, crop, ((CropBlock) Blocks.WHEAT).getStateForAge(1));
            // Four composts raise the plot to the cap, so the bonus must then be larger than the
            // baseline.
            for (int i = 0; i < 4; i++) AgricultureState.get(TestServer.host().server()).compost(level.dimension().identifier().toString(), farmland, 1L);
            assertTrue(AgricultureService.naturalGrowthBonusPercent(level, crop, ((CropBlock) Blocks.WHEAT).getStateForAge(1)) > plain);
        } finally {
            level.setBlock(farmland, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }
}
