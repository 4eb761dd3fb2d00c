/*
 * Reports mouse clicks, movement and scrolling to ControllerClient.physicalInput. It also blocks
 * button events while the on-screen keyboard is visible, unless the controller itself is
 * dispatching them.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerClient;
import dev.braritec.rpg.client.controller.ControllerKeyboard;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class ControllerMouseMixin {
    // While the on-screen keyboard is shown, real mouse clicks are swallowed; clicks the
    // controller dispatches itself still go through.
    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void forest$physicalButton(long handle, MouseButtonInfo button, int action, CallbackInfo ci) {
        // Visibility is read before physicalInput is called, so the decision reflects the state at
        // the moment the click arrived.
        boolean onScreen = ControllerKeyboard.visible() && !ControllerClient.dispatching();
        ControllerClient.physicalInput();
        // A cancelled click never reaches vanilla handling. It has still been counted as physical
        // input just above.
        if (onScreen) ci.cancel();
    }

    // Only an actual change in position counts as physical input.
    @Inject(method = "onMove", at = @At("HEAD"))
    private void forest$physicalMouse(long handle, double x, double y, double dx, double dy, CallbackInfo ci) {
        if (dx != 0 || dy != 0) ControllerClient.physicalInput();
    }

    /**
     * Every scroll event counts, whatever its direction or size.
     */
    @Inject(method = "onScroll", at = @At("HEAD"))
    private void forest$physicalScroll(long handle, double h, double v, CallbackInfo ci) {
        ControllerClient.physicalInput();
    }
}
