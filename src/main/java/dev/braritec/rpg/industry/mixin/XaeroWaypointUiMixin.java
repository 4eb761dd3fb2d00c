/*
 * Makes the Xaero waypoint screen report that teleporting is unavailable while
 * ForestMapPolicy.restricted() is true, by returning false from canTeleport before its own body
 * runs; otherwise the original method runs unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.maps.ForestMapPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.common.gui.GuiWaypoints", remap = false)
abstract class XaeroWaypointUiMixin {
    @Inject(method = "canTeleport", at = @At("HEAD"), cancellable = true, remap = false)
    private void forest$noMapShortcut(CallbackInfoReturnable<Boolean> cir) {
        if (ForestMapPolicy.restricted()) {
            cir.setReturnValue(false);
        }
    }
}
