// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: a breadth-first search over walkable blocks.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    private static boolean walkable(PathNavigationRegion region, BlockPos pos) {
        return !region.getBlockState(pos).blocksMotion() && !region.getBlockState(pos.above()).blocksMotion() && region.getBlockState(pos.below()).blocksMotion();
    }

    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxDistance, int reachRange, float maxVisitedMultiplier) {
        if (targets.isEmpty()) return null;
        BlockPos start = mob.blockPosition();
        BlockPos firstTarget = targets.iterator().next();
        int limit = (int) (maxVisitedNodes * maxVisitedMultiplier);
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        ArrayDeque<BlockPos> open = new ArrayDeque<>();
        open.add(start);
        cameFrom.put(start, start);
        BlockPos best = start;
        double bestDistance = Double.MAX_VALUE;
        BlockPos reachedTarget = null;
        while (!open.isEmpty() && cameFrom.size() <= limit) {
            BlockPos at = open.poll();
            for (BlockPos target : targets) {
                double distance = at.distSqr(target);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = at;
                }
                if (distance <= (double) reachRange * reachRange) reachedTarget = target;
            }
            if (reachedTarget != null) {
                best = at;
                break;
            }
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                for (int dy = 1; dy >= -1; dy--) {
                    BlockPos next = at.relative(direction).offset(0, dy, 0);
                    if (cameFrom.containsKey(next) || Math.sqrt(next.distSqr(start)) > maxDistance) continue;
                    if (!walkable(region, next)) continue;
                    cameFrom.put(next, at);
                    open.add(next);
                    break;
                }
            }
        }
        List<BlockPos> nodes = new ArrayList<>();
        for (BlockPos at = best; ; at = cameFrom.get(at)) {
            nodes.add(at);
            if (at.equals(start)) break;
        }
        Collections.reverse(nodes);
        return new Path(nodes, reachedTarget != null ? reachedTarget : firstTarget, reachedTarget != null);
    }
}
