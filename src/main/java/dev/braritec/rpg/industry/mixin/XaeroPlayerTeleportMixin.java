/*
 * Applies the same restriction to the map mod's player tracker. Both teleport and teleportToPlayer
 * on PlayerTeleporter are cancelled at HEAD while ForestMapPolicy.restricted returns true, so
 * players cannot jump to a tracked player from the map.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.maps.ForestMapPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "xaero.map.radar.tracker.PlayerTeleporter", remap = false)
abstract class XaeroPlayerTeleportMixin {
	@Inject(method = {"teleport", "teleportToPlayer"}, at = @At("HEAD"), cancellable = true, remap = false)
	private void forest$noPlayerMapShortcut(CallbackInfo ci) {
		if (ForestMapPolicy.restricted()) ci.cancel();
	}
}
