// Stand-in for Fabric API's MutableQuadView: one four-vertex quad with positions, colors and faces that a renderer edits.
package net.fabricmc.fabric.api.client.renderer.v1.mesh;

import net.minecraft.core.Direction;

public class MutableQuadView {
    private final float[] x = new float[4];
    private final float[] y = new float[4];
    private final float[] z = new float[4];
    private final int[] color = {-1, -1, -1, -1};
    private Direction nominalFace;
    private Direction lightFace;

    public float x(int vertex) {
        return x[vertex];
    }

    public float y(int vertex) {
        return y[vertex];
    }

    public float z(int vertex) {
        return z[vertex];
    }

    public MutableQuadView pos(int vertex, float px, float py, float pz) {
        x[vertex] = px;
        y[vertex] = py;
        z[vertex] = pz;
        return this;
    }

    public int color(int vertex) {
        return color[vertex];
    }

    public MutableQuadView color(int vertex, int argb) {
        color[vertex] = argb;
        return this;
    }

    public MutableQuadView multiplyColor(int argb) {
        for (int i = 0; i < 4; i++) color[i] = multiply(color[i], argb);
        return this;
    }

    private static int multiply(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int channel = ((a >>> shift) & 0xFF) * ((b >>> shift) & 0xFF) / 255;
            result |= channel << shift;
        }
        return result;
    }

    public Direction nominalFace() {
        return nominalFace;
    }

    public MutableQuadView nominalFace(Direction face) {
        this.nominalFace = face;
        return this;
    }

    /**
     * lightFace here is only the value last set and ignores the vertex positions, unlike Fabric
     * API, where it is derived from the quad's geometry.
     */
    public Direction lightFace() {
        return lightFace;
    }

    public MutableQuadView lightFace(Direction face) {
        this.lightFace = face;
        return this;
    }
}
