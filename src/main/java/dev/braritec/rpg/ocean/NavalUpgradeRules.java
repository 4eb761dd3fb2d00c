/*
 * Speeds up a boat's horizontal movement slightly per upgrade tier while leaving vertical movement
 * alone.
 */
package dev.braritec.rpg.ocean;

import net.minecraft.world.phys.Vec3;

/** Applies modest boat acceleration by upgrade tier, capped per tier. */
public final class NavalUpgradeRules {
    private NavalUpgradeRules() {}

    public static Vec3 accelerate(Vec3 movement, int tier, boolean charting) {
        if (movement == null || tier < 1 || tier > 3) return movement;
        double speed = Math.sqrt(movement.x * movement.x + movement.z * movement.z);
        // Near-zero speed is returned unchanged, which also prevents dividing by zero below.
        if (speed < 0.0001) return movement;
        // Example: tier 3 while charting gives 1.004+0.004+0.008 = 1.016 with a cap of 0.51. A
        // speed already above the cap is scaled down to it.
        double factor = 1.004 + (tier - 1) * 0.002 + (tier == 3 && charting ? 0.008 : 0.0);
        double cap = 0.42 + tier * 0.03;
        double next = Math.min(cap, speed * factor);
        double scale = next / speed;
        return new Vec3(movement.x * scale, movement.y, movement.z * scale);
    }
}
