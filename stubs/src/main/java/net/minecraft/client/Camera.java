// Stand-in for Minecraft's Camera: keeps its position and angles.
package net.minecraft.client;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Frustum cullFrustum;
    private Vec3 position = Vec3.ZERO;

    public Vec3 position() {
        return position;
    }

    public void setPosition(Vec3 position) {
        this.position = position;
    }

    public Frustum getCullFrustum() {
        return cullFrustum;
    }

    public void setCullFrustum(Frustum frustum) {
        this.cullFrustum = frustum;
    }
}
