// Stand-in for Minecraft's StrayRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class StrayRenderer extends MobRenderer<Mob, SkeletonRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/stray.png");

    public StrayRenderer(EntityRendererProvider.Context context) {
        // Null model here; the game's renderer bakes a skeleton model and adds the stray's
        // clothing layer.
        super(context, null, 0.5F);
    }

    @Override
    public SkeletonRenderState createRenderState() {
        return new SkeletonRenderState();
    }

    @Override
    public Identifier getTextureLocation(SkeletonRenderState state) {
        return TEXTURE;
    }
}
