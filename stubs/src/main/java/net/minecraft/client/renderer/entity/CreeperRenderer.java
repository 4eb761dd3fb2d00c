// Stand-in for Minecraft's CreeperRenderer: a creeper drawn with the creeper model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.creeper.CreeperModel;
import net.minecraft.client.renderer.entity.state.CreeperRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class CreeperRenderer extends MobRenderer<Mob, CreeperRenderState, CreeperModel> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/creeper.png");

    public CreeperRenderer(EntityRendererProvider.Context context) {
        // No charged-creeper power layer is added here, unlike the game's creeper renderer.
        super(context, new CreeperModel(CreeperModel.createBodyLayer().bakeRoot()), 0.5F);
    }

    @Override
    public CreeperRenderState createRenderState() {
        return new CreeperRenderState();
    }

    @Override
    public Identifier getTextureLocation(CreeperRenderState state) {
        return TEXTURE;
    }
}
