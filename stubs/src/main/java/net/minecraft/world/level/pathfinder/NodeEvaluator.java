// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: the movement rules a path finder follows.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

public abstract class NodeEvaluator {
    protected PathNavigationRegion level;
    protected Mob mob;
    protected boolean canPassDoors = true;
    protected boolean canOpenDoors;
    protected boolean canFloat;
    protected boolean canWalkOverFences;

    /** Readies the rules for one search: the region it reads and the mob it moves. */
    public void prepare(PathNavigationRegion level, Mob mob) {
        this.level = level;
        this.mob = mob;
    }

    /** Lets go of the search's region and mob. */
    public void done() {
        this.level = null;
        this.mob = null;
    }

    /** The node the mob is at. */
    public BlockPos getStart() {
        return mob.blockPosition();
    }

    /** The nodes the mob can move to in one step from the node. */
    public abstract List<BlockPos> getNeighbors(BlockPos node);

    public boolean canPassDoors() {
        return canPassDoors;
    }

    public void setCanPassDoors(boolean canPassDoors) {
        this.canPassDoors = canPassDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canWalkOverFences() {
        return canWalkOverFences;
    }

    public void setCanWalkOverFences(boolean canWalkOverFences) {
        this.canWalkOverFences = canWalkOverFences;
    }
}
