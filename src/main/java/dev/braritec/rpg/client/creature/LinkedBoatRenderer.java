/*
 * Renders linked boats with the vanilla boat renderer, using a texture named by id and a mesh that
 * EcosCreatureRenderer builds from linked_<id>. setupAnim swings the two oar bones from the rowing
 * times in the boat state.
 */
package dev.braritec.rpg.client.creature;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.renderer.entity.AbstractBoatRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.BoatRenderState;
import net.minecraft.resources.Identifier;

public final class LinkedBoatRenderer extends AbstractBoatRenderer {
    private final Model mesh;

    public LinkedBoatRenderer(EntityRendererProvider.Context context, String id) {
        super(context, Identifier.fromNamespaceAndPath("braritec_rpg", "textures/entity/linked/" + id + ".png"));
        this.mesh = new Model(id);
    }

    @Override protected EntityModel<BoatRenderState> model() { return mesh; }

    private static final class Model extends EntityModel<BoatRenderState> {
        private final ModelPart left, right;

        Model(String id) {
            super(EcosCreatureRenderer.mesh("linked_" + id));
            // Clears the loader's 24-unit top offset so the mesh sits where the boat renderer
            // places it.
            this.root.setInitialPose(PartPose.ZERO);
            this.root.loadPose(PartPose.ZERO);
            // The mesh must have a parentless bone named root with children oar_-1 and oar_1, or
            // construction fails.
            this.left = this.root.getChild("root").getChild("oar_-1");
            this.right = this.root.getChild("root").getChild("oar_1");
        }

        @Override
        public void setupAnim(BoatRenderState state) {
            super.setupAnim(state);
            // Each oar swings up to 0.5 rad either way, following the sine of its rowing time.
            this.left.xRot = (float) Math.sin(state.rowingTimeLeft) * 0.5f;
            this.right.xRot = (float) Math.sin(state.rowingTimeRight) * 0.5f;
        }
    }
}
