// Stand-in for Minecraft's PoseStack: a stack of matrices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() {
        stack.push(new Pose(new Matrix4f()));
    }

    public void pushPose() {
        stack.push(new Pose(new Matrix4f(last().pose())));
    }

    public void popPose() {
        stack.pop();
    }

    public Pose last() {
        return stack.peek();
    }

    public void translate(double x, double y, double z) {
        last().pose().translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        last().pose().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
    }

    public void rotate(Quaternionfc rotation) {
        last().pose().rotate(rotation);
    }

    public void mulPose(Quaternionfc rotation) {
        last().pose().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        last().pose().mul(matrix);
    }

    public boolean isEmpty() {
        return stack.size() == 1;
    }

    /**
     * A Pose holds only a position matrix in this stub; Minecraft's Pose also carries a normal
     * matrix that scaling and rotation update.
     */
    public static class Pose {
        private final Matrix4f pose;

        public Pose(Matrix4f pose) {
            this.pose = pose;
        }

        public Matrix4f pose() {
            return pose;
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
        }
    }
}
