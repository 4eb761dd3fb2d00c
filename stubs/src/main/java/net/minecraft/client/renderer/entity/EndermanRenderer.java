// Stand-in for Minecraft's EndermanRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.enderman.EndermanModel;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Enderman;

public class EndermanRenderer extends MobRenderer<Enderman, EndermanRenderState, EndermanModel<EndermanRenderState>> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/enderman.png");

    public EndermanRenderer(EntityRendererProvider.Context context) {
        // No glowing-eyes or carried-block layer is added here, unlike the game's enderman
        // renderer.
        super(context, new EndermanModel<>(EndermanModel.createBodyLayer().bakeRoot()), 0.5F);
    }

    @Override
    public EndermanRenderState createRenderState() {
        return new EndermanRenderState();
    }

    @Override
    public Identifier getTextureLocation(EndermanRenderState state) {
        return TEXTURE;
    }
}
