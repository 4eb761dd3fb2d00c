// Stand-in for Minecraft's EvokerRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.EvokerRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class EvokerRenderer extends MobRenderer<Mob, EvokerRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/evoker.png");

    public EvokerRenderer(EntityRendererProvider.Context context) {
        // With a null model the inherited submit returns at once and draws nothing; the game's
        // renderer passes an illager model.
        super(context, null, 0.5F);
    }

    @Override
    public EvokerRenderState createRenderState() {
        return new EvokerRenderState();
    }

    @Override
    public Identifier getTextureLocation(EvokerRenderState state) {
        return TEXTURE;
    }
}
