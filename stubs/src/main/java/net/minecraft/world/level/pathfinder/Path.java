// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path: a list of block positions to walk and how far along it is.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Path {
    private final List<BlockPos> nodes;
    private final BlockPos target;
    private final float distToTarget;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<BlockPos> nodes, BlockPos target, boolean reached) {
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
        BlockPos end = nodes.isEmpty() ? null : nodes.getLast();
        // Straight-line distance here; Minecraft's Path counts Manhattan steps from the last node,
        // so a diagonal neighbour gives 1.41 here against 2.
        this.distToTarget = end == null ? Float.MAX_VALUE : (float) Math.sqrt(end.distSqr(target));
    }

    public boolean canReach() {
        return reached;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public BlockPos getNodePos(int index) {
        return nodes.get(index);
    }

    public BlockPos getEndNodePos() {
        return nodes.isEmpty() ? null : nodes.getLast();
    }

    public float getDistToTarget() {
        return distToTarget;
    }

    public BlockPos getTarget() {
        return target;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public int getNextNodeIndex() {
        return nextNodeIndex;
    }

    public void setNextNodeIndex(int index) {
        this.nextNodeIndex = index;
    }

    public void advance() {
        nextNodeIndex++;
    }

    public BlockPos getNextNodePos() {
        return nodes.get(nextNodeIndex);
    }

    public Vec3 getEntityPosAtNode(Entity entity, int index) {
        BlockPos node = nodes.get(index);
        double offset = (int) (entity.getBbWidth() + 1.0F) * 0.5;
        return new Vec3(node.getX() + offset, node.getY(), node.getZ() + offset);
    }

    public Vec3 getNextEntityPos(Entity entity) {
        return getEntityPosAtNode(entity, nextNodeIndex);
    }
}
