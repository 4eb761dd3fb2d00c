// Stand-in for Minecraft's AdultFelineModel: the cat-shaped body.
package net.minecraft.client.model.animal.feline;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.CatRenderState;

public class AdultFelineModel<S extends CatRenderState> extends EntityModel<S> {
    public AdultFelineModel(ModelPart root) {
        super(root);
    }

    /**
     * Empty mesh here; Minecraft's builds the feline's parts.
     */
    public static MeshDefinition createBodyMesh(CubeDeformation deformation) {
        return new MeshDefinition();
    }
}
