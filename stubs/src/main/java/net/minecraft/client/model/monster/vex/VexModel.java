// Stand-in for Minecraft's VexModel: a small body with head, arms and wings.
package net.minecraft.client.model.monster.vex;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.VexRenderState;

public class VexModel extends EntityModel<VexRenderState> {
    public VexModel(ModelPart root) {
        super(root);
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        for (String name : new String[] {"head", "body", "right_arm", "left_arm", "right_wing", "left_wing"}) {
            // Each part has no boxes and a zero pose, while Minecraft's vex layer gives each part
            // cubes and offsets.
            root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 32, 32);
    }
}
