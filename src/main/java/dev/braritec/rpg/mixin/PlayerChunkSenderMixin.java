/*
 * When Anti-X-Ray is enabled for the server, replaces vanilla chunk sending with a packet built by
 * OfficialAntiXrayService. It then repeats the debug chunk tracking vanilla would do and cancels
 * the vanilla send. When disabled, it returns early and vanilla sends the chunk as usual.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.official.AntiXrayConfig;
import dev.braritec.rpg.official.OfficialAntiXrayService;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Sends chunks through the Anti-X-Ray service when it is enabled. */
@Mixin(PlayerChunkSender.class)
abstract class PlayerChunkSenderMixin {
	@Inject(method = "sendChunk", at = @At("HEAD"), cancellable = true)
	private static void braritecRpg$sendProtectedChunk(
		ServerGamePacketListenerImpl packetListener,
		ServerLevel level,
		LevelChunk chunk,
		CallbackInfo callback
	) {
		if (!AntiXrayConfig.enabled(level.getServer())) return;

		// The packet is built from the level's light engine, with two null arguments, and sent
		// straight through this player's connection.
		packetListener.send((Packet<?>) OfficialAntiXrayService.createInitialChunkPacket(
			level,
			chunk,
			level.getLightEngine(),
			null,
			null
		));
		// Debug tracking must be started here because cancelling skips vanilla's own sendChunk
		// body, which would otherwise do it.
		level.debugSynchronizers().startTrackingChunk(packetListener.player, chunk.getPos());
		callback.cancel();
	}
}
