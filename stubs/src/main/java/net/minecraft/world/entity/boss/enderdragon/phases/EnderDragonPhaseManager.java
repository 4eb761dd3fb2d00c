// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager: keeps the ender dragon's current phase.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private DragonPhaseInstance currentPhase = instance(EnderDragonPhase.HOVERING);

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
    }

    public void setPhase(EnderDragonPhase<?> phase) {
        this.currentPhase = instance(phase);
    }

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }

    private static DragonPhaseInstance instance(EnderDragonPhase<?> phase) {
        boolean sitting = phase == EnderDragonPhase.SITTING_SCANNING || phase == EnderDragonPhase.SITTING_ATTACKING || phase == EnderDragonPhase.SITTING_FLAMING;
        return new DragonPhaseInstance() {
            public EnderDragonPhase<?> getPhase() {
                return phase;
            }

            public boolean isSitting() {
                return sitting;
            }
        };
    }
}
