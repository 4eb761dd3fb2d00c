// Stand-in for Minecraft's PhantomRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;

public class PhantomRenderer extends MobRenderer<Mob, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    public PhantomRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }
}
