// Stand-in for Minecraft's LevelRenderState: what was read from the level for one frame.
package net.minecraft.client.renderer.state.level;

import net.fabricmc.fabric.api.client.rendering.v1.FabricRenderState;

public class LevelRenderState implements FabricRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    /** Each entity drawn this frame, as its renderer extracted it. */
    public final java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState> entityRenderStates = new java.util.ArrayList<>();
    /** Each block entity drawn this frame, as its renderer extracted it. */
    public final java.util.List<net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState> blockEntityRenderStates = new java.util.ArrayList<>();
}
