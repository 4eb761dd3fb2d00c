// Stand-in for Minecraft's ShulkerRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.ShulkerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class ShulkerRenderer extends MobRenderer<Mob, ShulkerRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/shulker.png");

    public ShulkerRenderer(EntityRendererProvider.Context context) {
        // Null model here; the game's renderer bakes a shulker model from the context.
        super(context, null, 0.5F);
    }

    @Override
    public ShulkerRenderState createRenderState() {
        return new ShulkerRenderState();
    }

    @Override
    public Identifier getTextureLocation(ShulkerRenderState state) {
        return TEXTURE;
    }
}
