// Stand-in for Minecraft's PlayerRenderState.
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {
}
