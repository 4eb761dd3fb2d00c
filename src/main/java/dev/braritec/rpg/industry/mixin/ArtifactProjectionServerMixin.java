/*
 * Manages ArtifactProjection's lifetime on the server. It is cleared when the server stops and
 * expired periodically during ticking.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.artifact.ArtifactProjection;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class ArtifactProjectionServerMixin {
	@Inject(method = "stopServer", at = @At("HEAD"))
	private void forest$clearRitualTransport(CallbackInfo ci) {
		// Runs before shutdown, so no projection state outlives the server.
		ArtifactProjection.clear();
	}

	@Inject(method = "tickChildren", at = @At("TAIL"))
	private void forest$expireRitualTransport(CallbackInfo ci) {
		// Expires entries every 100 server ticks, which is every 5 seconds at 20 ticks per second.
		if (((MinecraftServer) (Object) this).getTickCount() % 100 == 0) ArtifactProjection.expire();
	}
}
