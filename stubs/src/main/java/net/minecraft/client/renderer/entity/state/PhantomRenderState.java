// Stand-in for Minecraft's PhantomRenderState.
package net.minecraft.client.renderer.entity.state;

public class PhantomRenderState extends LivingEntityRenderState {
}
