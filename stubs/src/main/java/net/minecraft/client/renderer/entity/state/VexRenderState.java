// Stand-in for Minecraft's VexRenderState.
package net.minecraft.client.renderer.entity.state;

public class VexRenderState extends LivingEntityRenderState {
    public boolean isCharging;
}
