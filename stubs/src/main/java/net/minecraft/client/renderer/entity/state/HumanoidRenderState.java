// Stand-in for Minecraft's HumanoidRenderState.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.HumanoidArm;

public class HumanoidRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public float swimAmount;
    public boolean isVisuallySwimming;
    public boolean isFallFlying;
    public float attackTime;
    public boolean isCrouching;
}
