// Stand-in for Minecraft's EndermanModel: a humanoid model with the enderman's long limbs.
package net.minecraft.client.model.monster.enderman;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;

public class EndermanModel<T extends EndermanRenderState> extends HumanoidModel<T> {
    public EndermanModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        // Only the plain humanoid mesh is used, while Minecraft's enderman layer also reshapes and
        // lengthens the limbs.
        return LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, -14.0F), 64, 32);
    }
}
