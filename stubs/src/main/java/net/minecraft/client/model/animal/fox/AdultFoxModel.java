// Stand-in for Minecraft's AdultFoxModel.
package net.minecraft.client.model.animal.fox;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.entity.state.FoxRenderState;

public class AdultFoxModel extends EntityModel<FoxRenderState> {
    public AdultFoxModel(ModelPart root) {
        super(root);
    }

    /**
     * Empty mesh; Minecraft's builds the fox's parts.
     */
    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.create(new MeshDefinition(), 48, 32);
    }
}
