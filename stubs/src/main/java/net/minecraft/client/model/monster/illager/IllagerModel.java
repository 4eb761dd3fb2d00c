// Stand-in for Minecraft's IllagerModel.
package net.minecraft.client.model.monster.illager;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;

public class IllagerModel<S extends IllagerRenderState> extends EntityModel<S> {
    private final ModelPart arms;
    private final ModelPart rightArm;
    private final ModelPart leftArm;

    public IllagerModel(ModelPart root) {
        super(root);
        this.arms = root.getChild("arms");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
    }

    @Override
    public void setupAnim(S state) {
        // Only the base call runs, while Minecraft's IllagerModel poses the head, arms and legs
        // from the state.
        super.setupAnim(state);
    }
}
