// Stand-in for Minecraft's Camera: keeps its position and angles.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Frustum cullFrustum;
    private Vec3 position = Vec3.ZERO;
    private float yRot;
    private float xRot;
    private boolean detached;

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

    public void update(DeltaTracker deltaTracker) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            setPosition(player.getEyePosition(deltaTracker.getGameTimeDeltaPartialTick(true)));
            setRotation(player.getYRot(), player.getXRot());
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    /**
     * Nothing sets this in this stub, so it is always false, while Minecraft's camera is detached
     * in third-person view.
     */
    public boolean isDetached() {
        return detached;
    }
}
