/*
 * Cancels the map mod's MapTeleporter teleport whenever ForestMapPolicy.restricted is true. Pseudo
 * lets the mixin load when that class is absent, and remapping is off because the target is not a
 * game class.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.maps.ForestMapPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "xaero.map.teleport.MapTeleporter", remap = false)
abstract class XaeroMapTeleportMixin {
	@Inject(method = "teleport", at = @At("HEAD"), cancellable = true, remap = false)
	private void forest$noMapShortcut(CallbackInfo ci) {
		if (ForestMapPolicy.restricted()) ci.cancel();
	}
}
