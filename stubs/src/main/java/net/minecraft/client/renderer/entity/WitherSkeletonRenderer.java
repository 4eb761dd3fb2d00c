// Stand-in for Minecraft's WitherSkeletonRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class WitherSkeletonRenderer extends MobRenderer<Mob, SkeletonRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/wither_skeleton.png");

    public WitherSkeletonRenderer(EntityRendererProvider.Context context) {
        // Null model here; the game's renderer bakes a wither skeleton model from the context.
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
