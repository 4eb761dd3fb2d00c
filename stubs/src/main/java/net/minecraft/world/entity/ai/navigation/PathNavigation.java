// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: keeps where a mob is walking to and at which speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected NodeEvaluator nodeEvaluator;
    protected double speedModifier;
    private BlockPos targetPos;
    private boolean canFloat;
    private boolean canOpenDoors;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public Path createPath(BlockPos pos, int accuracy) {
        return path;
    }

    public Path createPath(BlockPos pos, int regionOffset, int accuracy) {
        return path;
    }

    public Path createPath(double x, double y, double z, int accuracy) {
        return createPath(BlockPos.containing(x, y, z), accuracy);
    }

    public Path createPath(Entity entity, int accuracy) {
        return path;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.targetPos = BlockPos.containing(x, y, z);
        this.speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
    }

    public boolean moveTo(Path path, double speed) {
        this.path = path;
        this.speedModifier = speed;
        return path != null;
    }

    public Path getPath() {
        return path;
    }

    public boolean isDone() {
        return targetPos == null && path == null;
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public boolean isStuck() {
        return false;
    }

    public void stop() {
        this.targetPos = null;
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

    public void tick() {
    }
}
