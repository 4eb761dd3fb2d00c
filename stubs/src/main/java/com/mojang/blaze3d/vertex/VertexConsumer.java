// Stand-in for Minecraft's VertexConsumer: receives vertices.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    /**
     * The pose is ignored in this stub, unlike Minecraft, which transforms the position by the
     * pose's matrix.
     */
    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return addVertex(x, y, z);
    }

    default VertexConsumer setColor(int color) {
        return this;
    }

    default VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setLight(int light) {
        return this;
    }

    default VertexConsumer setOverlay(int overlay) {
        return this;
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        return this;
    }
}
