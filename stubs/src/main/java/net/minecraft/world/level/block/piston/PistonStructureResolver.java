// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonStructureResolver: finds the line of blocks a piston pushes.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

/**
 * Follows one straight line of blocks only; unlike the game's resolver, it never spreads through
 * slime or honey blocks to their neighbours, so sticky structures move just the column ahead.
 */
public class PistonStructureResolver {
    public static final int MAX_PUSH_DEPTH = 12;
    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final Direction pistonDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        this.pistonDirection = pistonDirection;
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos at = startPos;
        for (int depth = 0; ; depth++) {
            BlockState state = level.getBlockState(at);
            if (state.isAir()) return true;
            PushReaction reaction = state.getPistonPushReaction();
            if (reaction == PushReaction.IGNORE || at.equals(pistonPos) || !PistonBaseBlock.isPushable(state, level, at, pushDirection, true, pistonDirection)) return false;
            if (reaction == PushReaction.DESTROY) {
                toDestroy.add(at);
                return true;
            }
            if (!extending && depth > 0) return true;
            if (depth >= MAX_PUSH_DEPTH) return false;
            toPush.add(at);
            at = at.relative(pushDirection);
        }
    }

    public Direction getPushDirection() {
        return pushDirection;
    }

    public List<BlockPos> getToPush() {
        return toPush;
    }

    public List<BlockPos> getToDestroy() {
        return toDestroy;
    }
}
