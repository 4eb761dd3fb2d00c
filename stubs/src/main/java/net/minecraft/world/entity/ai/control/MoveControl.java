// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: keeps the position a mob wants to move to.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class MoveControl<T extends Mob> {
    protected final T mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(T mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.operation = Operation.MOVE_TO;
    }

    public void strafe(float forwards, float right) {
        this.strafeForwards = forwards;
        this.strafeRight = right;
        this.operation = Operation.STRAFE;
    }

    public void setWait() {
        this.operation = Operation.WAIT;
    }

    public void tick() {
    }

    protected enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
