// Stand-in for Minecraft's AbstractBoatRenderer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public class AbstractBoatRenderer extends EntityRenderer<AbstractBoat, BoatRenderState> {
    private final Identifier texture;

    public AbstractBoatRenderer(EntityRendererProvider.Context context, Identifier texture) {
        super(context);
        this.texture = texture;
    }

    public Identifier texture() {
        return texture;
    }

    @Override
    public BoatRenderState createRenderState() {
        return new BoatRenderState();
    }

    protected EntityModel<BoatRenderState> model() {
        // Gives null here; in the game this method is abstract and each boat renderer supplies its
        // own model.
        return null;
    }
}
