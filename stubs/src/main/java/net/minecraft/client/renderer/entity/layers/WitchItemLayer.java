// Stand-in for Minecraft's WitchItemLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.WitchRenderState;

public class WitchItemLayer extends CrossedArmsItemLayer<WitchRenderState, WitchModel> {
    public WitchItemLayer(RenderLayerParent<WitchRenderState, WitchModel> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, WitchRenderState state, float yRot, float xRot) {
        if (state.isHoldingItem && !state.heldItem.isEmpty()) {
            poseStack.pushPose();
            applyTranslation(state, poseStack);
            state.heldItem.submit(poseStack, collector, packedLight, LivingEntityRenderer.getOverlayCoords(state, 0.0F), state.outlineColor);
            poseStack.popPose();
        }
    }

    protected void applyTranslation(WitchRenderState state, PoseStack poseStack) {
        // Root transform only, for any state; the game's layer moves a held potion to the nose and
        // tilts it.
        getParentModel().root().translateAndRotate(poseStack);
    }
}
