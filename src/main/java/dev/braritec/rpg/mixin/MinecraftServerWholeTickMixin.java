/*
 * Times each processPacketsAndTick call on a MinecraftServer. The time is taken at HEAD and the
 * elapsed nanoseconds are handed to WholeServerTickRecorder at RETURN. The recorder's enabled flag
 * is read only at the start.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.runtime.WholeServerTickRecorder;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Measures the duration of each whole {@link MinecraftServer} tick, packet
 * processing included, while the recorder is enabled.
 */
@Mixin(MinecraftServer.class)
abstract class MinecraftServerWholeTickMixin {
	/**
	 * Per-server start timestamp in nanoseconds. 0 marks a tick that started while recording was
	 * disabled, so the RETURN hook skips it.
	 */
	@Unique
	private long forestWholeTickStarted;

	@Inject(method = "processPacketsAndTick", at = @At("HEAD"))
	private void forestBeginWholeTick(boolean allowNextTick, CallbackInfo callback) {
		// Checking enabled() here, and not at the end, means a tick that starts disabled is never
		// recorded, even if recording is switched on during it.
		forestWholeTickStarted = WholeServerTickRecorder.enabled() ? System.nanoTime() : 0L;
	}

	@Inject(method = "processPacketsAndTick", at = @At("RETURN"))
	private void forestEndWholeTick(boolean allowNextTick, CallbackInfo callback) {
		if (forestWholeTickStarted != 0L) WholeServerTickRecorder.record(
			(MinecraftServer) (Object) this,
			System.nanoTime() - forestWholeTickStarted
		);
	}
}
