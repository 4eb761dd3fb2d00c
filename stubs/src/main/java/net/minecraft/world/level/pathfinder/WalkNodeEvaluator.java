// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: the rules for walking mobs.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    /**
     * A step to each side: onto the next column at the same height, a block up (with room over the head to jump) or a drop of up
     * to 3; across a corner only at the same height between two open sides; from a ladder it stands in, a climb to the ladder's top
     * and a step off it.
     */
    @Override
    public List<BlockPos> getNeighbors(BlockPos node) {
        List<BlockPos> neighbors = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos next = dx != 0 && dz != 0 ? corner(node, dx, dz) : side(node, node.offset(dx, 0, dz));
                if (next != null) neighbors.add(next);
            }
        }
        if (climbable(node)) {
            BlockPos top = node;
            while (top.getY() - node.getY() < 64 && climbable(top.above())) top = top.above();
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos off = top.relative(direction).above();
                if (canStandAt(off)) neighbors.add(off);
            }
        }
        return neighbors;
    }

    private BlockPos corner(BlockPos node, int dx, int dz) {
        BlockPos next = node.offset(dx, 0, dz);
        return canStandAt(next) && open(node.offset(dx, 0, 0)) && open(node.offset(0, 0, dz)) ? next : null;
    }

    private BlockPos side(BlockPos node, BlockPos column) {
        if (canStandAt(column)) return column;
        if (canStandAt(column.above()) && room(node.above(height()), 1)) return column.above();
        if (!open(column)) return null;
        for (BlockPos down = column.below(); down.getY() >= column.getY() - 3; down = down.below()) {
            if (!room(down, 1)) return null;
            if (canStandAt(down)) return down;
        }
        return null;
    }

    /** A mob stands where it has a floor and room for its body. */
    protected boolean canStandAt(BlockPos pos) {
        return pos.getY() >= level.getMinY() && floor(pos) && open(pos);
    }

    /**
     * A floor: a block with a collision shape below (a fence's or wall's top only for a mob that walks over fences), the level's
     * bottom, or for a mob that floats the water's top.
     */
    private boolean floor(BlockPos pos) {
        if (pos.getY() == level.getMinY()) return true;
        BlockState below = level.getBlockState(pos.below());
        if (!below.getCollisionShape(level, pos.below()).isEmpty()) return canWalkOverFences || !below.is(BlockTags.FENCES) && !below.is(BlockTags.WALLS);
        return canFloat && level.getFluidState(pos).is(FluidTags.WATER) && !level.getFluidState(pos.above()).is(FluidTags.WATER);
    }

    /** Room for the body: its box's height, rounded up to whole blocks, over its footprint. */
    private boolean open(BlockPos pos) {
        return room(pos, height());
    }

    private int height() {
        return Math.max(1, Mth.ceil(mob.getBbHeight()));
    }

    /**
     * Room in each block of the mob's footprint from the node, the given layers up: the blocks its box covers as it stands at
     * the node, where the path's positions set it (its width rounded up: a horse's 1.4, two blocks each way).
     */
    private boolean room(BlockPos pos, int layers) {
        int width = (int) (mob.getBbWidth() + 1.0F);
        for (BlockPos at : BlockPos.betweenClosed(pos, pos.offset(width - 1, layers - 1, width - 1))) {
            if (!passable(at)) return false;
        }
        return true;
    }

    /** A block the body passes: no collision shape, a ladder's board, or a door it may pass (open, or a wooden one it can open). */
    private boolean passable(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock door)
            return canPassDoors && (door.isOpen(state) || canOpenDoors && door.type().canOpenByHand());
        return climbable(pos) || state.getCollisionShape(level, pos).isEmpty();
    }

    /** A ladder's block, which a mob in it climbs. */
    private boolean climbable(BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof LadderBlock;
    }
}
