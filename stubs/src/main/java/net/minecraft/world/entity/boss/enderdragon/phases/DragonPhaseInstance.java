// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance: the ender dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

public interface DragonPhaseInstance {
    EnderDragonPhase<?> getPhase();

    boolean isSitting();
}
