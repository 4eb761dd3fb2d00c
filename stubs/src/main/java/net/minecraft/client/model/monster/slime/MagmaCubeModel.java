// Stand-in for Minecraft's MagmaCubeModel.
package net.minecraft.client.model.monster.slime;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SlimeRenderState;

public class MagmaCubeModel extends EntityModel<SlimeRenderState> {
    private final ModelPart[] bodyCubes = new ModelPart[8];

    public MagmaCubeModel(ModelPart root) {
        super(root);
        for (int i = 0; i < bodyCubes.length; i++) {
            bodyCubes[i] = root.getChild("cube" + i);
        }
    }

    @Override
    public void setupAnim(SlimeRenderState state) {
        // Only the base call runs, while Minecraft's version moves each cube up or down with the
        // squish.
        super.setupAnim(state);
    }
}
