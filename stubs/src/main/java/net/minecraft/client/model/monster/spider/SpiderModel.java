// Stand-in for Minecraft's SpiderModel: a head, two body parts and eight legs.
package net.minecraft.client.model.monster.spider;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class SpiderModel extends EntityModel<LivingEntityRenderState> {
    private final ModelPart head;
    private final ModelPart rightFrontLeg;
    private final ModelPart leftFrontLeg;

    public SpiderModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
        this.rightFrontLeg = root.getChild("right_front_leg");
        this.leftFrontLeg = root.getChild("left_front_leg");
    }

    /** The spider's parts: head, fore and hind body, four legs a side. */
    public static LayerDefinition createSpiderBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Head and body parts get no boxes and a zero pose, while Minecraft gives each its cubes
        // and offset.
        for (String name : new String[] {"head", "body0", "body1"}) root.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.ZERO);
        for (String side : new String[] {"right", "left"}) {
            for (String leg : new String[] {"hind", "middle_hind", "middle_front", "front"}) root.addOrReplaceChild(side + "_" + leg + "_leg", CubeListBuilder.create(), PartPose.ZERO);
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public void setupAnim(LivingEntityRenderState state) {
        // No leg or head motion is set here, while Minecraft's SpiderModel swings the eight legs.
        super.setupAnim(state);
    }
}
