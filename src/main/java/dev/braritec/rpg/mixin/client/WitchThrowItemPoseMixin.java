/*
 * Replaces the witch held-item transform while the render state marks a throw as being prepared.
 * The flag is set by WitchThrowRendererMixin during state extraction and stored by
 * WitchThrowRenderStateMixin. When it is set, the item follows a custom arm part instead of the
 * vanilla nose-held position. Otherwise the vanilla transform runs unchanged.
 */
package dev.braritec.rpg.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.braritec.rpg.mobai.life.WitchThrowPose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.CrossedArmsItemLayer;
import net.minecraft.client.renderer.entity.layers.WitchItemLayer;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(WitchItemLayer.class)
abstract class WitchThrowItemPoseMixin
        extends CrossedArmsItemLayer<WitchRenderState, WitchModel> {
    protected WitchThrowItemPoseMixin(
            RenderLayerParent<WitchRenderState, WitchModel> parent) {
        super(parent);
    }

    @Inject(method = "applyTranslation(Lnet/minecraft/client/renderer/entity/state/"
            + "WitchRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;)V",
            at = @At("HEAD"), cancellable = true)
    private void forest$drawBack(WitchRenderState state, PoseStack pose,
            CallbackInfo ci) {
        // Without the flag the method returns and vanilla translation proceeds, because the
        // callback is only cancelled below.
        if (!((WitchThrowPose) state).forest$preparingThrow()) return;
        getParentModel().root().translateAndRotate(pose);
        // The witch model's root is expected to contain a part named forest_throw_arm. The item is
        // positioned relative to that part's current pivot and rotation.
        ModelPart arm = getParentModel().root()
                .getChild("forest_throw_arm");
        arm.translateAndRotate(pose);
        // This offset moves the item along the arm toward its end. The rotation then turns it by
        // pi minus the arm's pitch, so the item stays oriented against the arm as the arm swings.
        pose.translate(0.0D, 0.55D, -0.20D);
        pose.rotate(Axis.XP.rotation(Mth.PI - arm.xRot));
        // Cancelling skips vanilla's own translation, which would otherwise stack on top of this
        // transform.
        ci.cancel();
    }
}
