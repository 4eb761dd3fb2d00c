// Stand-in for Minecraft's CuboidFace.
package net.minecraft.client.resources.model.cuboid;

public class CuboidFace {
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }
}
