// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: keeps the path a mob walks and at which speed, and follows it each tick.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected NodeEvaluator nodeEvaluator;
    protected double speedModifier;
    private final PathFinder pathFinder;

    /** Made with its path finder, whose node budget is 16 nodes a block of the mob's follow range. */
    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Math.max(16, (int) Math.floor(mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16.0)));
    }

    /** The path finder over this navigation's node evaluator, which it sets. */
    protected PathFinder createPathFinder(int maxVisitedNodes) {
        this.nodeEvaluator = new WalkNodeEvaluator();
        return new PathFinder(nodeEvaluator, maxVisitedNodes);
    }

    /** A path toward the position, searched within the mob's follow range. */
    public Path createPath(BlockPos pos, int accuracy) {
        return createPath(pos, accuracy, (int) mob.getAttributeValue(Attributes.FOLLOW_RANGE));
    }

    /** A path toward the position searched within the range given, over the level's blocks around the mob (8 more each way). */
    public Path createPath(BlockPos pos, int accuracy, int followRange) {
        if (pos == null) return null;
        BlockPos at = mob.blockPosition();
        int reach = followRange + 8;
        PathNavigationRegion region = new PathNavigationRegion(level, at.offset(-reach, -reach, -reach), at.offset(reach, reach, reach));
        return pathFinder.findPath(region, mob, Set.of(pos.immutable()), followRange, accuracy, 1.0F);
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
        nodeEvaluator.setCanOpenDoors(canOpenDoors);
    }

    public void setCanFloat(boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    public boolean canFloat() {
        return nodeEvaluator.canFloat();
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
