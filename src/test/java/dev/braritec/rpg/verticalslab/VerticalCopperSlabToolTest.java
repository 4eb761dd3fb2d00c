/*
 * Checks copper vertical slabs under the player's tools, used on the block as the player does
 * (ServerPlayerGameMode.useItemOn): honeycomb waxes the slab (HoneycombItem.useOn), and an axe
 * scrapes a weathered slab back a stage and takes a waxed slab's wax off (AxeItem.useOn), each
 * keeping the slab's facing.
 */
package dev.braritec.rpg.verticalslab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class VerticalCopperSlabToolTest {
    private static final Blocks.CopperSet COPPER = Blocks.CUT_COPPER_SLAB;

    /* An east-facing slab of the source block, used on with the item: the block it becomes, still facing east. */
    private static Block usedOn(Block source, String item) {
        BlockPos pos = new BlockPos(3521, 70, 3360);
        ServerLevel level = TestServer.host().server().overworld();
        level.setBlock(pos, vertical(source).defaultBlockState().setValue(VerticalSlabBlock.FACING, Direction.EAST), Block.UPDATE_ALL);
        try {
            TestServer.run("hold " + item);
            TestServer.run("use 3521 70 3360");
            BlockState after = level.getBlockState(pos);
            assertEquals(Direction.EAST, after.getValue(VerticalSlabBlock.FACING));
            return after.getBlock();
        } finally {
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
    }

    private static Block vertical(Block slab) {
        return VerticalSlabBlocks.verticalFor((SlabBlock) slab);
    }

    @Test
    void honeycombWaxesTheSlab() {
        IndustryAdmission.at(3520, 3360, () ->
                assertEquals(vertical(COPPER.waxed().exposed()), usedOn(COPPER.weathering().exposed(), "minecraft:honeycomb")));
    }

    @Test
    void anAxeScrapesAWeatheredSlabBackAStage() {
        IndustryAdmission.at(3520, 3360, () ->
                assertEquals(vertical(COPPER.weathering().exposed()), usedOn(COPPER.weathering().weathered(), "minecraft:iron_axe")));
    }

    @Test
    void anAxeTakesTheWaxOff() {
        IndustryAdmission.at(3520, 3360, () ->
                assertEquals(vertical(COPPER.weathering().oxidized()), usedOn(COPPER.waxed().oxidized(), "minecraft:iron_axe")));
    }
}
