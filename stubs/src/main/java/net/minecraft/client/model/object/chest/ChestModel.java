// Stand-in for Minecraft's ChestModel: bottom, lid and lock parts.
package net.minecraft.client.model.object.chest;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.rendertype.RenderTypes;

public class ChestModel extends Model<Float> {
    public ChestModel(ModelPart root) {
        super(root, RenderTypes::entityCutout);
    }

    public static LayerDefinition createSingleBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Bottom, lid and lock get no boxes and a zero pose, while Minecraft's chest layer sizes
        // and places each one.
        root.addOrReplaceChild("bottom", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("lid", CubeListBuilder.create(), PartPose.ZERO);
        root.addOrReplaceChild("lock", CubeListBuilder.create(), PartPose.ZERO);
        return LayerDefinition.create(mesh, 64, 64);
    }
}
