// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.SwimNodeEvaluator: the rules for mobs that swim, through water only.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;

public class SwimNodeEvaluator extends NodeEvaluator {
    /** A swim to each face, and across a horizontal corner between two open sides, wherever the mob's box fits in water; no floor needed. */
    @Override
    public List<BlockPos> getNeighbors(BlockPos node) {
        List<BlockPos> neighbors = new ArrayList<>();
        for (Direction direction : Direction.values()) {
            BlockPos next = node.relative(direction);
            if (fits(next)) neighbors.add(next);
        }
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                BlockPos next = node.offset(dx, 0, dz);
                if (fits(next) && fits(node.offset(dx, 0, 0)) && fits(node.offset(0, 0, dz))) neighbors.add(next);
            }
        }
        return neighbors;
    }

    /** Each block the mob's box takes up from the node holds water and has no collision shape. */
    private boolean fits(BlockPos node) {
        int width = Math.max(1, (int) Math.ceil(mob.getBbWidth())), height = Math.max(1, (int) Math.ceil(mob.getBbHeight()));
        for (BlockPos pos : BlockPos.betweenClosed(node, node.offset(width - 1, height - 1, width - 1))) {
            if (!level.getFluidState(pos).is(FluidTags.WATER) || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) return false;
        }
        return true;
    }
}
