// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.MoveControl: keeps the position a mob wants to move to.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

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

    /** Turns the mob toward the wanted position and sets its walking speed (jumping up a block in its way); strafing sets its sideways input; waiting stops it. */
    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            // The yaw is set at once, unlike Minecraft, which turns the body by at most 90 degrees
            // per tick toward the wanted position.
            mob.setYRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (dy > mob.getAttributeValue(Attributes.STEP_HEIGHT) && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.STRAFE) {
            // Strafe inputs are neither normalised nor checked against the ground, unlike
            // Minecraft, which scales them to the speed and checks the block the mob would step
            // onto.
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            mob.setSpeed(speed * strafeForwards);
            mob.setXxa(speed * strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    public boolean hasWanted() {
        return operation == Operation.MOVE_TO;
    }

    protected enum Operation {
        WAIT, MOVE_TO, STRAFE, JUMPING
    }
}
