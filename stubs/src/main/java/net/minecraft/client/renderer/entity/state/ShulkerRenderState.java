// Stand-in for Minecraft's ShulkerRenderState.
package net.minecraft.client.renderer.entity.state;

public class ShulkerRenderState extends LivingEntityRenderState {
}
