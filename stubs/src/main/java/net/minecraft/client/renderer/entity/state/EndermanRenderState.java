// Stand-in for Minecraft's EndermanRenderState.
package net.minecraft.client.renderer.entity.state;

public class EndermanRenderState extends HumanoidRenderState {
}
