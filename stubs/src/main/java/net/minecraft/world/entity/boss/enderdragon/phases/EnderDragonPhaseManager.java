// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager: keeps the ender dragon's current phase; a landing phase flies it to its perch.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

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

    private DragonPhaseInstance instance(EnderDragonPhase<?> phase) {
        boolean sitting = phase == EnderDragonPhase.SITTING_SCANNING || phase == EnderDragonPhase.SITTING_ATTACKING || phase == EnderDragonPhase.SITTING_FLAMING;
        boolean landing = phase == EnderDragonPhase.LANDING_APPROACH || phase == EnderDragonPhase.LANDING;
        return new DragonPhaseInstance() {
            public EnderDragonPhase<?> getPhase() {
                return phase;
            }

            public boolean isSitting() {
                return sitting;
            }

            /** A landing dragon flies to the perch: the top of the exit portal's column at the fight's origin. */
            public Vec3 getFlyTargetLocation() {
                if (!landing || dragon == null) return null;
                BlockPos origin = dragon.getFightOrigin();
                return Vec3.atBottomCenterOf(dragon.level().getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(origin.getX(), 0, origin.getZ())));
            }
        };
    }
}
