/*
 * Maps the entity hit by a spyglass trace to the living mob it belongs to, or to null when there
 * is none. An Ender Dragon part is replaced by its parent first, so hitting any segment inspects
 * the dragon itself.
 */
package dev.braritec.rpg.spyglass;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;

/**
 * Resolves the mob that a spyglass entity trace points at.
 */
public final class SpyglassTargetResolver {
    private SpyglassTargetResolver() {
    }

    /** Resolve a living mob from either the entity itself or an Ender Dragon multipart endpoint. */
    public static Mob inspectableMob(final Entity hitEntity) {
        final Entity resolved = hitEntity instanceof EnderDragonPart dragonPart
            ? dragonPart.parentMob
            : hitEntity;
        return resolved instanceof Mob mob
            && supportsEntityClass(resolved.getClass())
            && mob.isAlive()
            ? mob
            : null;
    }

    /** Only subclasses of vanilla {@code Mob} are supported. */
    static boolean supportsEntityClass(final Class<?> entityClass) {
        // Returns false for null and true for Mob and any of its subclasses.
        return entityClass != null && Mob.class.isAssignableFrom(entityClass);
    }
}
