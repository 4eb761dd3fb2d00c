/*
 * Checks the arcane gate: placing it builds all twelve cells, opening and closing moves them
 * together, closing is refused while a mob stands in the gate, and breaking one cell removes the
 * whole gate.
 */
package dev.braritec.rpg.fortification;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Places an iron-tier gate by calling setPlacedBy directly with no placer. It gets the cell
 * positions from ArcaneGateBlock.members and drives every change through setOpen on the root. Each
 * check reads block states back from the level, so it tests what the gate writes to the world, not
 * what it returns.
 */
class ArcaneGateBlockTest {

    @Test
    void gateCellsOpenCloseAndBreakTogether() {
        var level = TestServer.host().server().overworld();
        var gate = (ArcaneGateBlock) BuiltInRegistries.BLOCK.getValue(FortificationCatalog.id(FortificationTier.IRON.gateId()));
        BlockPos root = new BlockPos(1450, 70, 1450);
        var state = gate.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH);
        gate.setPlacedBy(level, root, state, null, ItemStack.EMPTY);
        var cells = ArcaneGateBlock.members(root, state);
        assertTrue(cells.stream().allMatch(p -> level.getBlockState(p).is(gate)));
        // Opening through the root's state must carry OPEN to every member, not only to the root.
        gate.setOpen(null, level, level.getBlockState(root), root, true);
        assertTrue(cells.stream().allMatch(p -> level.getBlockState(p).getValue(DoorBlock.OPEN)));
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        // The zombie stands inside the gate one block above the root, so the close request below
        // is refused and the root stays open.
        zombie.setPos(1450.5, 71, 1450.5);
        level.addFreshEntity(zombie);
        gate.setOpen(null, level, level.getBlockState(root), root, false);
        assertTrue(level.getBlockState(root).getValue(DoorBlock.OPEN));
        zombie.discard();
        // With the zombie gone, the same close request succeeds on all twelve cells.
        gate.setOpen(null, level, level.getBlockState(root), root, false);
        assertTrue(cells.stream().noneMatch(p -> level.getBlockState(p).getValue(DoorBlock.OPEN)));
        // The last member in the list is the one broken here.
        BlockPos top = cells.get(11);
        // playerWillDestroy is called first, as in a player break, and then the cell itself is set
        // to air; the other cells must be air afterwards.
        gate.playerWillDestroy(level, top, level.getBlockState(top), TestServer.host().player());
        level.setBlock(top, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(cells.stream().allMatch(p -> level.getBlockState(p).isAir()));
    }
}
