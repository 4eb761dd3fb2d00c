// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: keeps where a mob wants to look.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected boolean lookAtRequested;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    public void setLookAt(Vec3 pos) {
        setLookAt(pos.x, pos.y, pos.z);
    }

    public void setLookAt(Entity entity) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(Entity entity, float yMax, float xMax) {
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ(), yMax, xMax);
    }

    public void setLookAt(double x, double y, double z) {
        setLookAt(x, y, z, 10.0F, 40.0F);
    }

    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.lookAtRequested = true;
    }

    /** The head turns to where the mob was asked to look. */
    public void tick() {
        if (!lookAtRequested) return;
        lookAtRequested = false;
        double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
        // The head yaw jumps straight to the target and pitch is never set, unlike Minecraft,
        // which turns yaw and pitch by at most yMax and xMax per tick.
        if (dx * dx + dz * dz > 1.0E-7) mob.setYHeadRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
    }
}
