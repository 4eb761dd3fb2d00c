// Stand-in for Mojang's Transformation: translation, rotations and scale.
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Holds only the four parts. Mojang's class also builds and keeps their combined matrix, which
 * this stub never does, so nothing here composes or inverts.
 */
public class Transformation {
    public static final Transformation IDENTITY = new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(Vector3fc translation, Quaternionfc leftRotation, Vector3fc scale, Quaternionfc rightRotation) {
        this.translation = translation == null ? new Vector3f() : new Vector3f(translation);
        this.leftRotation = leftRotation == null ? new Quaternionf() : new Quaternionf(leftRotation);
        this.scale = scale == null ? new Vector3f(1, 1, 1) : new Vector3f(scale);
        this.rightRotation = rightRotation == null ? new Quaternionf() : new Quaternionf(rightRotation);
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Vector3fc translation() {
        return translation;
    }

    public Quaternionfc leftRotation() {
        return leftRotation;
    }

    public Vector3fc scale() {
        return scale;
    }

    public Quaternionfc rightRotation() {
        return rightRotation;
    }
}
