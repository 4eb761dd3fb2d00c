// Stand-in for Minecraft's IllagerModel.
package net.minecraft.client.model.monster.illager;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;

public class IllagerModel<S extends IllagerRenderState> extends EntityModel<S> {
    public IllagerModel(ModelPart root) {
        super(root);
    }
}
