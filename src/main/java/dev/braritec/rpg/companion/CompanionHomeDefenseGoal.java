/*
 * Makes a tame, standing wolf in defender mode guard its bound home. This applies when the wolf is
 * in the home's dimension, the home is loaded and the wolf is within 16 blocks of it. The goal
 * scans for hostile mobs near the home and sets the nearest one as the wolf's target. The order
 * comes from a supplied function, and only the TARGET flag is claimed, so the goal can run
 * alongside movement goals. Scans are throttled through nextScan, and the chosen target is kept
 * only while it stays valid.
 */
package dev.braritec.rpg.companion;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CompanionHomeDefenseGoal extends Goal {
    private final Wolf wolf;
    private final Function<Wolf, CompanionHomeMovementGoal.Order> orders;
    private LivingEntity target;
    private long nextScan;

    public CompanionHomeDefenseGoal(Wolf wolf, Function<Wolf, CompanionHomeMovementGoal.Order> orders) {
        this.wolf = wolf;
        this.orders = orders;
        setFlags(EnumSet.of(Flag.TARGET));
    }

    private CompanionHomeMovementGoal.Order home() {
        CompanionHomeMovementGoal.Order order = orders.apply(wolf);
        return wolf.level() instanceof ServerLevel level && wolf.isTame() && !wolf.isOrderedToSit()
                && order != null && order.mode().equals(CompanionMode.DEFENDER.getSerializedName())
                && order.dimension().equals(level.dimension().identifier().toString())
                && level.isLoaded(order.home())
                && wolf.distanceToSqr(Vec3.atCenterOf(order.home())) <= 256
                ? order : null;
    }

    private boolean valid(LivingEntity candidate, CompanionHomeMovementGoal.Order home) {
        // Targets must be Enemy mobs in the same level that are alive, attackable, in line of
        // sight and within 12 blocks of the home's centre.
        return candidate instanceof Enemy
                && candidate.isAlive()
                && candidate.level() == wolf.level()
                && wolf.canAttack(candidate)
                && candidate.distanceToSqr(Vec3.atCenterOf(home.home())) <= 144
                && wolf.hasLineOfSight(candidate);
    }

    @Override
    public boolean canUse() {
        CompanionHomeMovementGoal.Order home = home();
        if (home == null || wolf.level().getGameTime() < nextScan) return false;
        // Set before scanning, so even a failed search waits 20 ticks before the next one.
        nextScan = wolf.level().getGameTime() + 20;
        target = wolf.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(home.home()).inflate(12, 6, 12),
                        candidate -> valid(candidate, home))
                .stream()
                .min(Comparator.comparingDouble(wolf::distanceToSqr))
                .orElse(null);
        return target != null;
    }

    @Override
    public boolean canContinueToUse() {
        CompanionHomeMovementGoal.Order home = home();
        return home != null && target != null && valid(target, home);
    }

    @Override
    public void start() {
        wolf.setTarget(target);
    }

    @Override
    public void stop() {
        // Clears the target only if this goal set it, leaving a target picked by another goal
        // alone.
        if (wolf.getTarget() == target) wolf.setTarget(null);
        target = null;
    }
}
