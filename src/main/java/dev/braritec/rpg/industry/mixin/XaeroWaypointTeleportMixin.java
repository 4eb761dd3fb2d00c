/*
 * Blocks waypoint teleporting in the Xaero minimap while ForestMapPolicy.restricted() is true. It
 * injects at the head of the target's methods: the availability check is forced to return false,
 * and the teleport actions are cancelled before their bodies run.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.maps.ForestMapPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "xaero.hud.minimap.waypoint.WaypointTeleport", remap = false)
abstract class XaeroWaypointTeleportMixin {
    @Inject(method = "canTeleport", at = @At("HEAD"), cancellable = true, remap = false)
    private void forest$noWaypointShortcut(CallbackInfoReturnable<Boolean> cir) {
        if (ForestMapPolicy.restricted()) {
            cir.setReturnValue(false);
        }
    }

    /**
     * Both teleport entry points are cancelled as well, so a caller that skips canTeleport still
     * cannot teleport while the policy is restricted.
     */
    @Inject(method = {"teleportAnyway", "teleportToWaypoint"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void forest$noAlternatePath(CallbackInfo ci) {
        if (ForestMapPolicy.restricted()) {
            ci.cancel();
        }
    }
}
