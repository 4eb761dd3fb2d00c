/*
 * Declares the launch position, game tick and shooter UUID that an implementing projectile hands
 * out through forest$takeShot.
 */
package dev.braritec.rpg.settlement.fletching;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/** Launch position, tick and shooter remembered for a fired projectile. */
public interface FletchingShot {
    record Launch(Vec3 position, long tick, UUID owner) {}
    Launch forest$takeShot();
}
