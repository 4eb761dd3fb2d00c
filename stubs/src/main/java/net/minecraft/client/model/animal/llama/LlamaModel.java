// Stand-in for Minecraft's LlamaModel.
package net.minecraft.client.model.animal.llama;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LlamaRenderState;

public class LlamaModel extends EntityModel<LlamaRenderState> {
    private final ModelPart head;

    public LlamaModel(ModelPart root) {
        super(root);
        this.head = root.getChild("head");
    }

    /**
     * Only resets; Minecraft's also turns the head.
     */
    @Override
    public void setupAnim(LlamaRenderState state) {
        super.setupAnim(state);
    }
}
