// Stand-in for Minecraft's GuardianRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.GuardianRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class GuardianRenderer extends MobRenderer<Mob, GuardianRenderState, EntityModel<LivingEntityRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/guardian.png");

    public GuardianRenderer(EntityRendererProvider.Context context) {
        // With a null model the inherited submit returns at once and draws nothing; the game's
        // renderer passes a guardian model.
        super(context, null, 0.5F);
    }

    @Override
    public GuardianRenderState createRenderState() {
        return new GuardianRenderState();
    }

    @Override
    public Identifier getTextureLocation(GuardianRenderState state) {
        return TEXTURE;
    }
}
