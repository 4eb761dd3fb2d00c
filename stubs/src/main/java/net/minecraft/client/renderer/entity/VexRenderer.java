// Stand-in for Minecraft's VexRenderer: a vex drawn with the vex model.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.vex.VexModel;
import net.minecraft.client.renderer.entity.state.VexRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public class VexRenderer extends MobRenderer<Mob, VexRenderState, VexModel> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/vex.png");

    public VexRenderer(EntityRendererProvider.Context context) {
        super(context, new VexModel(VexModel.createBodyLayer().bakeRoot()), 0.3F);
    }

    @Override
    public VexRenderState createRenderState() {
        return new VexRenderState();
    }

    /**
     * Unlike Minecraft, there is no charging texture: the same texture is returned in every state.
     */
    @Override
    public Identifier getTextureLocation(VexRenderState state) {
        return TEXTURE;
    }
}
