/*
 * Decides whether an enemy health bar should be extracted for an entity. It does this with a class
 * filter that requires both Mob and Enemy, a squared-distance limit of 32 blocks, and a combined
 * visibility and health check. All members are static and share no state. shouldExtract relies on
 * isWithinDistance, and the shorter overload passes beingRidden as false.
 */
package dev.braritec.rpg.enemy.healthbar;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;

public final class EnemyHealthBarPolicy {
    public static final double DEFAULT_MAX_DISTANCE = 32.0D;
    /**
     * Kept squared so callers can compare squared distances without a square root: 32 * 32 = 1024.
     */
    public static final double DEFAULT_MAX_DISTANCE_SQUARED =
        DEFAULT_MAX_DISTANCE * DEFAULT_MAX_DISTANCE;

    private EnemyHealthBarPolicy() {
    }

    public static boolean supportsEntityClass(final Class<?> entityClass) {
        // A null class yields false rather than throwing, and a subclass only passes if it is
        // assignable to both types.
        return entityClass != null
            && Mob.class.isAssignableFrom(entityClass)
            && Enemy.class.isAssignableFrom(entityClass);
    }

    public static boolean isWithinDistance(final double distanceSquared) {
        // NaN and infinities fail the isFinite test and negative values are rejected, so 1024.0
        // passes while 1024.01 does not.
        return Double.isFinite(distanceSquared)
            && distanceSquared >= 0.0D
            && distanceSquared <= DEFAULT_MAX_DISTANCE_SQUARED;
    }

    public static boolean shouldExtract(
        final boolean hudHidden,
        final boolean alive,
        final boolean removed,
        final boolean invisibleToPlayer,
        final boolean beingRidden,
        final double distanceSquared,
        final double health,
        final double maximumHealth
    ) {
        // Every condition must hold. Current health is only required to be finite, so zero or
        // negative health still passes, while maximumHealth must also be strictly above zero.
        return !hudHidden
            && alive
            && !removed
            && !invisibleToPlayer
            && !beingRidden
            && isWithinDistance(distanceSquared)
            && Double.isFinite(health)
            && Double.isFinite(maximumHealth)
            && maximumHealth > 0.0D;
    }

    /** Same check for an entity that is not being ridden. */
    public static boolean shouldExtract(
        final boolean hudHidden,
        final boolean alive,
        final boolean removed,
        final boolean invisibleToPlayer,
        final double distanceSquared,
        final double health,
        final double maximumHealth
    ) {
        return shouldExtract(
            hudHidden,
            alive,
            removed,
            invisibleToPlayer,
            false,
            distanceSquared,
            health,
            maximumHealth
        );
    }
}
