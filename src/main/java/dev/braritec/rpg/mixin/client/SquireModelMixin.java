/*
 * Adjusts the illager model's arms after vanilla animation whenever the render state carries a
 * squire pose flag. A negative pose leaves the vanilla pose untouched, so illagers without a flag
 * keep their animation. Any other value hides the crossed-arms part and shows both separate arms.
 * Poses 1 to 3 then overwrite particular rotations, and which limb is the shield arm or the weapon
 * arm follows the state's main arm.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.mobai.life.SquirePose;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.monster.illager.IllagerModel;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(IllagerModel.class)
abstract class SquireModelMixin {
    @Shadow @Final private ModelPart leftArm;
    @Shadow @Final private ModelPart rightArm;
    @Shadow @Final private ModelPart arms;

    @Inject(method = "setupAnim("
            + "Lnet/minecraft/client/renderer/entity/state/IllagerRenderState;)V",
            at = @At("TAIL"))
    private void forest$pose(IllagerRenderState state, CallbackInfo ci) {
        // The render state is cast to SquirePose, so this relies on SquireRenderStateMixin having
        // added that interface to every IllagerRenderState.
        byte pose = ((SquirePose) state).forest$squireRenderPose();
        if (pose < 0) return;
        // Pose 0, or any value above 3, still reaches this point: the arms are uncrossed but keep
        // the rotations vanilla gave them.
        arms.visible = false;
        leftArm.visible = true;
        rightArm.visible = true;
        ModelPart shieldArm = state.mainArm == HumanoidArm.RIGHT
                ? leftArm : rightArm;
        ModelPart weaponArm = state.mainArm == HumanoidArm.RIGHT
                ? rightArm : leftArm;
        // Pose 1 raises the shield arm forward and angles it inward by 0.45 radians, mirrored when
        // the main arm is left.
        if (pose == 1) {
            shieldArm.xRot = -1.25F;
            shieldArm.yRot = state.mainArm == HumanoidArm.RIGHT
                    ? 0.45F : -0.45F;
            shieldArm.zRot = 0.0F;
        } else if (pose == 2) {
            // Pose 2 lifts the weapon arm well overhead and drops the shield arm almost to rest.
            weaponArm.xRot = -2.10F;
            weaponArm.zRot = 0.0F;
            shieldArm.xRot = -0.15F;
        } else if (pose == 3) {
            // Pose 3 keeps both arms near rest, without clearing the roll that pose 1 and pose 2
            // reset.
            weaponArm.xRot = -0.25F;
            shieldArm.xRot = -0.15F;
        }
    }
}
