// Stand-in for Minecraft's GuardianRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.Mob;

public class GuardianRenderer extends MobRenderer<Mob, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    public GuardianRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }
}
