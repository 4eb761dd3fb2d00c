// Stand-in for Minecraft's net.minecraft.world.level.SignalGetter: reads redstone signals from the block states around a place.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.state.BlockState;

public interface SignalGetter extends BlockGetter {
    default int getDirectSignal(BlockPos pos, Direction direction) {
        return getBlockState(pos).getDirectSignal(this, pos, direction);
    }

    default int getDirectSignalTo(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getDirectSignal(pos.relative(direction), direction));
            if (best >= 15) return best;
        }
        return best;
    }

    default int getSignal(BlockPos pos, Direction direction) {
        BlockState state = getBlockState(pos);
        int signal = state.getSignal(this, pos, direction);
        return state.isRedstoneConductor(this, pos) ? Math.max(signal, getDirectSignalTo(pos)) : signal;
    }

    default boolean hasSignal(BlockPos pos, Direction direction) {
        return getSignal(pos, direction) > 0;
    }

    default boolean hasNeighborSignal(BlockPos pos) {
        for (Direction direction : Direction.values()) {
            if (hasSignal(pos.relative(direction), direction)) return true;
        }
        return false;
    }

    default int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
            if (best >= 15) return best;
        }
        return best;
    }

    default int getControlInputSignal(BlockPos pos, Direction direction, boolean diodesOnly) {
        if (diodesOnly && !(getBlockState(pos).getBlock() instanceof DiodeBlock)) return 0;
        // Without diodesOnly this gives only the block's direct signal, whereas Minecraft reads a
        // redstone wire's power level and counts a block of redstone as 15.
        return getDirectSignal(pos, direction);
    }
}
