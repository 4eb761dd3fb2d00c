// Stand-in for Minecraft's Frustum: a box of space that is in view.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

public class Frustum {
    private final AABB bounds;

    public Frustum(AABB bounds) {
        this.bounds = bounds;
    }

    public boolean isVisible(AABB box) {
        return bounds == null || bounds.intersects(box);
    }
}
