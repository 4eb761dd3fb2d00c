// Stand-in for Minecraft's FoxRenderState.
package net.minecraft.client.renderer.entity.state;

public class FoxRenderState extends LivingEntityRenderState {
}
