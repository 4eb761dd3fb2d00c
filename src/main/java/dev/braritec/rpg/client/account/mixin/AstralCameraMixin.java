/*
 * Moves the game camera to the astral view while one exists, and makes the camera report itself as
 * detached whenever astral mode is active.
 */
package dev.braritec.rpg.client.account.mixin;

import dev.braritec.rpg.client.account.AstralClient;
import dev.braritec.rpg.industry.spirit.AstralView;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Camera.class)
abstract class AstralCameraMixin {
    @Shadow protected abstract void setPosition(Vec3 position);
    @Shadow protected abstract void setRotation(float yaw, float pitch);

    /**
     * Runs after vanilla update has placed the camera, so the astral position and angles overwrite
     * that placement; with a null view the vanilla placement stays as it is.
     */
    @Inject(method = "update", at = @At("TAIL"))
    private void forest$preparedView(DeltaTracker dt, CallbackInfo ci) {
        AstralView view = AstralClient.view();
        if (view == null) return;
        setPosition(view.position());
        setRotation(AstralClient.yaw(view), AstralClient.pitch(view));
    }

    /**
     * Checked at HEAD, so the vanilla result is replaced only while astral mode is active;
     * otherwise the original detachment logic decides.
     */
    @Inject(method = "isDetached", at = @At("HEAD"), cancellable = true)
    private void forest$visibleRealBody(CallbackInfoReturnable<Boolean> ci) {
        if (AstralClient.active()) ci.setReturnValue(true);
    }
}
