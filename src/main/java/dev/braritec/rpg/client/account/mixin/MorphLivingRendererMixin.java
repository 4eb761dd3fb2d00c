/*
 * Wraps the submit call of every living entity renderer. Avatar states that have a morph form are
 * drawn with the morph model in place of the renderer's own; every other renderer, and every
 * avatar without a form, goes straight to the original call. The swap changes the renderer's
 * shared model field and the state's pose flags, so all of them are saved first and restored
 * whether or not the call succeeds.
 */
package dev.braritec.rpg.client.account.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.client.account.MorphModels;
import dev.braritec.rpg.industry.morph.MorphForm;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Renders a morphed avatar through the regular {@code LivingEntityRenderer.submit} path with the
 * morph's model swapped in. Swimming, crouching and fall-flying are neutralized for the duration
 * and restored afterwards.
 */
@Mixin(LivingEntityRenderer.class)
abstract class MorphLivingRendererMixin {
    /**
     * Shadow of the renderer's model field. The wrapper replaces it only for the span of one
     * wrapped call.
     */
    @Shadow protected EntityModel<?> model;

    @WrapMethod(method = "submit(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;Lnet/minecraft/client/renderer/state/level/CameraRenderState;)V")
    private void forest$animal(LivingEntityRenderState state, PoseStack pose, SubmitNodeCollector nodes,
                               CameraRenderState camera,
                               Operation<Void> original) {
        // Both checks are needed: the renderer must be an AvatarRenderer, and the state must be an
        // AvatarRenderState, because the fields changed below exist only on that state type.
        if (!((Object) this instanceof AvatarRenderer) || !(state instanceof AvatarRenderState avatar)) {
            original.call(state, pose, nodes, camera);
            return;
        }
        // A null form means the avatar is not morphed, so the original submit runs untouched.
        MorphForm form = MorphModels.form(avatar);
        if (form == null) {
            original.call(state, pose, nodes, camera);
            return;
        }
        // Saving every changed value lets the finally block put back exactly what was there, so
        // nothing of the morph outlasts this call.
        EntityModel<?> previous = model;
        Pose oldPose = avatar.pose;
        float swim = avatar.swimAmount;
        boolean swimming = avatar.isVisuallySwimming, crouching = avatar.isCrouching, flying = avatar.isFallFlying;
        try {
            // The morph model is rendered in a plain standing pose, without humanoid body movement.
            model = MorphModels.model(form);
            avatar.pose = Pose.STANDING;
            avatar.swimAmount = 0F;
            avatar.isFallFlying = false;
            avatar.isCrouching = false;
            avatar.isVisuallySwimming = false;
            original.call(state, pose, nodes, camera);
        } finally {
            model = previous;
            avatar.pose = oldPose;
            avatar.swimAmount = swim;
            avatar.isVisuallySwimming = swimming;
            avatar.isCrouching = crouching;
            avatar.isFallFlying = flying;
        }
    }
}
