/*
 * Checks how the fortification break, piston and replacement mixins group multi-block objects
 * (FortificationStructure.of/complete): doors, beds and double chests resolve to one root from any
 * half, single blocks stand alone, and a structure with a missing member is incomplete.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.fortification.FortificationStructure;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FortificationStructureJobTest {

    @Test
    void multiBlockObjectsShareOneRoot() {
        BlockPos p = new BlockPos(2500, 70, 4420);
        var upper = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        assertEquals(new FortificationStructure(p.below(), List.of(p.below(), p), upper), FortificationStructure.of(p, upper));
        var head = Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, BedPart.HEAD);
        assertEquals(p.south(), FortificationStructure.of(p, head).root());
        var left = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.LEFT);
        var right = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, ChestType.RIGHT);
        BlockPos other = ChestBlock.getConnectedBlockPos(p, left);
        assertEquals(FortificationStructure.of(p, left).root(), FortificationStructure.of(other, right).root());
        assertEquals(List.of(p), FortificationStructure.of(p, Blocks.STONE.defaultBlockState()).members());
    }

    @Test
    void structureMissingAMemberIsIncomplete() {
        var level = TestServer.host().server().overworld();
        BlockPos bottom = IndustryAdmission.floor(2520, 4420).above();
        var lower = Blocks.OAK_DOOR.defaultBlockState();
        level.setBlock(bottom, lower, 3);
        level.setBlock(bottom.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 3);
        assertTrue(FortificationStructure.of(bottom, lower).complete(level));
        level.setBlock(bottom.above(), Blocks.AIR.defaultBlockState(), 3);
        assertFalse(FortificationStructure.of(bottom, lower).complete(level));
        level.setBlock(bottom, Blocks.AIR.defaultBlockState(), 3);
    }
}
