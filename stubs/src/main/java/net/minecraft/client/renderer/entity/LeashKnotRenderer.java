// Stand-in for Minecraft's LeashKnotRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.decoration.LeashFenceKnotEntity;

public class LeashKnotRenderer extends EntityRenderer<LeashFenceKnotEntity, EntityRenderState> {
    public LeashKnotRenderer(EntityRendererProvider.Context context) {
        // Draws nothing, because it inherits the empty submit; the game's renderer submits the
        // knot model.
        super(context);
    }

    @Override
    public EntityRenderState createRenderState() {
        return new EntityRenderState();
    }
}
