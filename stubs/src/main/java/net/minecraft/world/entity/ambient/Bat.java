// Stand-in for Minecraft's net.minecraft.world.entity.ambient.Bat: a bat that rests upside down.
package net.minecraft.world.entity.ambient;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Bat extends Mob {
    private boolean resting;

    public Bat(EntityType<? extends Bat> type, Level level) {
        super(type, level);
    }

    public boolean isResting() {
        return resting;
    }

    public void setResting(boolean value) {
        this.resting = value;
    }

    private BlockPos targetPosition;

    /** A flying bat heads for its target position, taking its own block when it has none or the target is not free air. */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (resting) return;
        if (targetPosition == null || !level.isEmptyBlock(targetPosition)) targetPosition = blockPosition();
        setDeltaMovement(Vec3.atCenterOf(targetPosition).subtract(position()).scale(0.1));
    }
}
