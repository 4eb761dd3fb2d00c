// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: keeps the path a mob walks and at which speed, and follows it each tick.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected NodeEvaluator nodeEvaluator;
    protected double speedModifier;
    private boolean canFloat;
    private boolean canOpenDoors;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * A straight walk from the mob's block toward the position, over blocks it can stand on (a step up or a drop of up to 3,
     * or, from a ladder it stands in, a climb to the ladder's top and a step off it); it ends where no such block goes on.
     */
    public Path createPath(BlockPos pos, int accuracy) {
        if (pos == null) return null;
        List<BlockPos> nodes = new ArrayList<>();
        BlockPos at = mob.blockPosition();
        int dx = pos.getX() - at.getX(), dz = pos.getZ() - at.getZ();
        int steps = Math.min(Math.max(Math.abs(dx), Math.abs(dz)), 256);
        int y = at.getY();
        for (int i = 1; i <= steps; i++) {
            int x = at.getX() + Math.round((float) dx * i / steps), z = at.getZ() + Math.round((float) dz * i / steps);
            Integer standY = null;
            for (int ny : new int[] {y, y + 1, y - 1, y - 2, y - 3}) {
                if (canStandAt(new BlockPos(x, ny, z))) {
                    standY = ny;
                    break;
                }
            }
            BlockPos from = nodes.isEmpty() ? at : nodes.getLast();
            if (standY == null && climbable(from)) {
                int top = from.getY();
                while (top - from.getY() < 64 && climbable(from.atY(top + 1))) top++;
                if (canStandAt(new BlockPos(x, top + 1, z))) standY = top + 1;
            }
            if (standY == null) break;
            y = standY;
            nodes.add(new BlockPos(x, y, z));
        }
        BlockPos end = nodes.isEmpty() ? at : nodes.getLast();
        boolean reached = Math.abs(end.getX() - pos.getX()) + Math.abs(end.getZ() - pos.getZ()) <= Math.max(accuracy, 0) && Math.abs(end.getY() - pos.getY()) <= Math.max(accuracy, 1);
        return nodes.isEmpty() && !reached ? null : new Path(nodes, pos, reached);
    }

    /** A mob stands on a block with a collision shape (or on the level's floor) with room for its body above (a ladder's board leaves it room). */
    protected boolean canStandAt(BlockPos pos) {
        if (pos.getY() < level.getMinY()) return false;
        boolean floor = pos.getY() == level.getMinY() || !level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty();
        return floor && room(pos) && room(pos.above());
    }

    private boolean room(BlockPos pos) {
        return climbable(pos) || level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    /** A ladder's block, which a mob in it climbs. */
    private boolean climbable(BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.LadderBlock;
    }

    public Path createPath(BlockPos pos, int regionOffset, int accuracy) {
        return createPath(pos, accuracy);
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return createPath(entity.blockPosition(), accuracy);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        return true;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public boolean isStuck() {
        return false;
    }

    public void stop() {
        this.path = null;
    }

    public NodeEvaluator getNodeEvaluator() {
        return nodeEvaluator;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public boolean canNavigateGround() {
        return true;
    }

    /** Follows the path: the nodes the mob has reached are passed, and the mob's move control is pointed at the next one. */
    public void tick() {
        if (isDone()) return;
        double reach = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        while (!path.isDone()) {
            Vec3 node = path.getNextEntityPos(mob);
            double dx = node.x - mob.getX(), dz = node.z - mob.getZ();
            if (dx * dx + dz * dz < reach * reach && Math.abs(node.y - mob.getY()) < 1.0) path.advance();
            else break;
        }
        if (isDone()) return;
        Vec3 next = path.getNextEntityPos(mob);
        mob.getMoveControl().setWantedPosition(next.x, next.y, next.z, speedModifier);
    }
}
