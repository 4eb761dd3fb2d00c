// Stand-in for Mojang's Axis: turns an angle into a rotation around one axis.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XP = angle -> new Quaternionf().rotationX(angle);
    Axis XN = angle -> new Quaternionf().rotationX(-angle);
    Axis YP = angle -> new Quaternionf().rotationY(angle);
    Axis YN = angle -> new Quaternionf().rotationY(-angle);
    Axis ZP = angle -> new Quaternionf().rotationZ(angle);
    Axis ZN = angle -> new Quaternionf().rotationZ(-angle);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
