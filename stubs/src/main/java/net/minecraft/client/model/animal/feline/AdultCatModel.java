// Stand-in for Minecraft's AdultCatModel.
package net.minecraft.client.model.animal.feline;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.CatRenderState;

public class AdultCatModel extends AdultFelineModel<CatRenderState> {
    public AdultCatModel(ModelPart root) {
        super(root);
    }
}
