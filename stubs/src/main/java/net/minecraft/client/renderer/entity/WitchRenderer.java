// Stand-in for Minecraft's WitchRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.world.entity.monster.Witch;

public class WitchRenderer extends MobRenderer<Witch, WitchRenderState, WitchModel> {
    public WitchRenderer(EntityRendererProvider.Context context) {
        super(context, null, 0.5F);
    }

    @Override
    public WitchRenderState createRenderState() {
        return new WitchRenderState();
    }
}
