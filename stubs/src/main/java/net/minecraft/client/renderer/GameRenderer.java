// Stand-in for Minecraft's GameRenderer: holds the lighting and picks what the player looks at.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class GameRenderer {
    private final Minecraft minecraft;
    private final Lighting lighting = new Lighting();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private final Camera mainCamera = new Camera();
    private final RenderTarget mainRenderTarget = new RenderTarget("main");

    public Lighting lighting() {
        return lighting;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** A frame: the camera follows the player and the level renders (its entities and Fabric's level events). */
    public void render(net.minecraft.client.DeltaTracker deltaTracker, boolean advanceGameTime) {
        if (minecraft.player == null || minecraft.level == null) return;
        mainCamera.update(deltaTracker);
        minecraft.levelRenderer.renderLevel(deltaTracker, mainCamera);
    }

    /** The block the player looks at within its reach (or the miss at its end) becomes the client's hit result. */
    public void pick(float partialTick) {
        if (minecraft.player == null || minecraft.level == null) return;
        minecraft.hitResult = minecraft.player.pick(minecraft.player.blockInteractionRange(), partialTick, false);
    }

    public void renderItemInHand(CameraRenderState camera, PlayerRenderState player, GpuTextureView target) {
    }
}
