// Stand-in for Minecraft's MagmaCubeRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class MagmaCubeRenderer extends MobRenderer<Mob, SlimeRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/magma_cube.png");

    public MagmaCubeRenderer(EntityRendererProvider.Context context) {
        // With a null model the inherited submit returns at once and draws nothing; the game's
        // renderer passes a slime-shaped model.
        super(context, null, 0.5F);
    }

    @Override
    public SlimeRenderState createRenderState() {
        return new SlimeRenderState();
    }

    @Override
    public Identifier getTextureLocation(SlimeRenderState state) {
        return TEXTURE;
    }
}
