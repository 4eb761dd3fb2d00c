// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: an A* search over the nodes its node evaluator steps to.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    private record Open(BlockPos pos, double cost, double estimate) {
    }

    /**
     * Searches from the mob's node toward the nearest target, cheapest estimate first (steps' lengths so far plus the straight
     * distance left), over the nodes the evaluator steps to within maxDistance of the start, visiting at most the node budget
     * (times the multiplier). The path ends at a target's own node once found, else at the node that came closest; it reaches
     * the target when it ends within reachRange of it across (and within reachRange or 1 up or down). A search that took no
     * step and reached nothing gives null. The path's nodes follow the mob's own.
     */
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxDistance, int reachRange, float maxVisitedMultiplier) {
        if (targets.isEmpty()) return null;
        nodeEvaluator.prepare(region, mob);
        try {
            BlockPos start = nodeEvaluator.getStart();
            int budget = (int) (maxVisitedNodes * maxVisitedMultiplier);
            Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
            Map<BlockPos, Double> costs = new HashMap<>();
            PriorityQueue<Open> open = new PriorityQueue<>(Comparator.comparingDouble(Open::estimate).thenComparingDouble(o -> o.estimate() - o.cost()));
            open.add(new Open(start, 0.0, distance(start, targets)));
            costs.put(start, 0.0);
            BlockPos end = start;
            double closest = Double.MAX_VALUE;
            int visited = 0;
            while (!open.isEmpty() && visited < budget) {
                Open at = open.poll();
                if (at.cost() > costs.get(at.pos())) continue;
                visited++;
                if (at.estimate() - at.cost() < closest) {
                    closest = at.estimate() - at.cost();
                    end = at.pos();
                }
                if (targets.contains(at.pos())) break;
                for (BlockPos next : nodeEvaluator.getNeighbors(at.pos())) {
                    if (Math.sqrt(next.distSqr(start)) > maxDistance) continue;
                    double cost = at.cost() + Math.sqrt(next.distSqr(at.pos()));
                    if (cost >= costs.getOrDefault(next, Double.MAX_VALUE)) continue;
                    costs.put(next, cost);
                    cameFrom.put(next, at.pos());
                    open.add(new Open(next, cost, cost + distance(next, targets)));
                }
            }
            List<BlockPos> nodes = new ArrayList<>();
            for (BlockPos at = end; !at.equals(start); at = cameFrom.get(at)) nodes.add(at);
            Collections.reverse(nodes);
            BlockPos last = end;
            BlockPos target = targets.stream().min(Comparator.comparingDouble(t -> t.distSqr(last))).orElseThrow();
            boolean reached = reaches(end, target, reachRange);
            if (!reached && nodes.isEmpty()) return null;
            return new Path(nodes, target, reached);
        } finally {
            nodeEvaluator.done();
        }
    }

    private static double distance(BlockPos pos, Set<BlockPos> targets) {
        double nearest = Double.MAX_VALUE;
        for (BlockPos target : targets) nearest = Math.min(nearest, Math.sqrt(pos.distSqr(target)));
        return nearest;
    }

    private static boolean reaches(BlockPos node, BlockPos target, int reachRange) {
        return Math.abs(node.getX() - target.getX()) + Math.abs(node.getZ() - target.getZ()) <= Math.max(reachRange, 0)
                && Math.abs(node.getY() - target.getY()) <= Math.max(reachRange, 1);
    }
}
