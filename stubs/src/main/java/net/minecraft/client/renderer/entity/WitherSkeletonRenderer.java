// Stand-in for Minecraft's WitherSkeletonRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;

public class WitherSkeletonRenderer extends MobRenderer<Mob, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    public WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }
}
