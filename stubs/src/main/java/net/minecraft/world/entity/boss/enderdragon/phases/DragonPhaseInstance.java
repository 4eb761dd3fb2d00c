// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance: the ender dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.phys.Vec3;

public interface DragonPhaseInstance {
    EnderDragonPhase<?> getPhase();

    boolean isSitting();

    /** Where the phase flies the dragon; null for none. */
    default Vec3 getFlyTargetLocation() {
        return null;
    }
}
