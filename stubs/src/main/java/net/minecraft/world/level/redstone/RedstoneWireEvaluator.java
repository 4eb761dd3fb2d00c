// Stand-in for Minecraft's net.minecraft.world.level.redstone.RedstoneWireEvaluator: works out redstone wire power.
package net.minecraft.world.level.redstone;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RedstoneWireBlock;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RedstoneWireEvaluator {
    protected final RedstoneWireBlock wireBlock;

    protected RedstoneWireEvaluator(RedstoneWireBlock wireBlock) {
        this.wireBlock = wireBlock;
    }

    protected int getWireSignal(BlockPos pos, BlockState state) {
        return state.is(wireBlock) ? state.getValue(RedstoneWireBlock.POWER) : 0;
    }

    /** Sets the wire's power to the strongest of the signals around it and of its neighbouring wire less one, telling the neighbours when it changes. */
    public void updatePowerStrength(Level level, BlockPos pos, BlockState state, Orientation orientation, boolean added) {
        int power = Math.max(level.getBestNeighborSignal(pos), getIncomingWireSignal(level, pos));
        if (state.getValue(RedstoneWireBlock.POWER) == power) return;
        if (level.getBlockState(pos) == state) level.setBlock(pos, state.setValue(RedstoneWireBlock.POWER, power), Block.UPDATE_CLIENTS);
        level.updateNeighborsAt(pos, wireBlock);
    }

    protected int getIncomingWireSignal(Level level, BlockPos pos) {
        int maximum = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos next = pos.relative(direction);
            maximum = Math.max(maximum, getWireSignal(next, level.getBlockState(next)));
        }
        return Math.max(0, maximum - 1);
    }
}
