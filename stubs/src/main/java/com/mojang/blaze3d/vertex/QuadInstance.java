// Stand-in for Minecraft's QuadInstance: keeps the colours of one quad's vertices.
package com.mojang.blaze3d.vertex;

public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setColor(int vertex, int color) {
        colors[vertex] = color;
    }

    public void multiplyColor(int color) {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = multiply(colors[i], color);
        }
    }

    private static int multiply(int a, int b) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= ((ca * cb) / 255) << shift;
        }
        return result;
    }

}
