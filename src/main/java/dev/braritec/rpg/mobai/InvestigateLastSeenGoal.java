/*
 * Implements a goal that, while the mob has no target, walks to the position its MobTacticalMemory
 * gives for the current game time and looks at it. canUse computes the destination and path that
 * start then uses, so the two must be called in that order. The memory is cleared once the mob
 * arrives within 1.5 blocks, when no path exists, or when the memory itself has nothing. An
 * interrupted investigation keeps the memory so the goal can be retried.
 */
package dev.braritec.rpg.mobai;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Moves toward the location where a target was last observed and clears the stale belief. */
final class InvestigateLastSeenGoal extends Goal {
    private final Mob mob;
    private final MobTacticalMemory memory;
    /**
     * Built in canUse and consumed by start. It is reset in stop.
     */
    private Path path;
    private BlockPos destination;

    InvestigateLastSeenGoal(Mob mob, MobTacticalMemory memory) {
        this.mob = mob;
        this.memory = memory;
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Only idle mobs investigate: no current target, alive, and neither riding nor carried.
        if (mob.getTarget() != null || !mob.isAlive() || mob.isPassenger() || mob.isVehicle()) {
            return false;
        }
        destination = memory.position(mob.level().getGameTime());
        // Being within 1.5 blocks (2.25 squared) of the block center counts as already
        // investigated.
        if (destination == null || mob.distanceToSqr(Vec3.atCenterOf(destination)) <= 1.5D * 1.5D) {
            memory.clear();
            return false;
        }
        // Accuracy 1 lets the path end within a block of the destination. An unreachable spot
        // clears the memory so it is not retried forever.
        path = mob.getNavigation().createPath(destination, 1);
        if (path == null) {
            memory.clear();
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        mob.getNavigation().moveTo(path, 0.9D);
    }

    @Override
    public boolean canContinueToUse() {
        // Stops when a target appears, the memory returns nothing, navigation finishes, or the mob
        // arrives.
        return mob.getTarget() == null
                && destination != null
                && memory.position(mob.level().getGameTime()) != null
                && !mob.getNavigation().isDone()
                && mob.distanceToSqr(Vec3.atCenterOf(destination)) > 1.5D * 1.5D;
    }

    @Override
    public void tick() {
        if (destination != null) {
            Vec3 look = Vec3.atCenterOf(destination);
            mob.getLookControl().setLookAt(look.x(), look.y(), look.z(), 25.0F, 25.0F);
        }
    }

    @Override
    public void stop() {
        // Clears only on arrival or missing memory. Stopping because a target appeared or the path
        // ended early keeps the belief for a later canUse.
        if (destination != null && (mob.distanceToSqr(Vec3.atCenterOf(destination)) <= 1.5D * 1.5D
                || memory.position(mob.level().getGameTime()) == null)) {
            memory.clear();
        }
        path = null;
        destination = null;
    }
}
