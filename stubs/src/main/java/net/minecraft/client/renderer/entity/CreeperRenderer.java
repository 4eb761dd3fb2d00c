// Stand-in for Minecraft's CreeperRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;

public class CreeperRenderer extends MobRenderer<Mob, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    public CreeperRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }
}
