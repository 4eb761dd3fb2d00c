// Stand-in for Minecraft's EndermanRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.monster.Enderman;

public class EndermanRenderer extends MobRenderer<Enderman, LivingEntityRenderState, EntityModel<LivingEntityRenderState>> {
    public EndermanRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }
}
