/*
 * Filters incoming movement and entity-interaction packets from morphed players. Each move is
 * checked with MorphRuntime.movement. A rejected move is dropped, and the client is teleported
 * back to the server position at most once every 10 ticks. Entity interaction is refused outright.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.morph.MorphRuntime;

import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Rejects disallowed movement and entity interaction of morphed players. */
@Mixin(value = ServerGamePacketListenerImpl.class, priority = 1500)
abstract class MorphMovementMixin {
	@Shadow public ServerPlayer player;
	/**
	 * Earliest tick at which another corrective teleport may be sent; it starts at 0, so the first
	 * rejection teleports immediately.
	 */
	@Unique private int forest$correction;

	@Inject(method = "handleMovePlayer", at = @At("HEAD"), cancellable = true)
	private void forest$radius(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
		// Acts only on the server thread, because packet handlers first run on the network thread
		// and are then rescheduled onto the main thread.
		if (!player.level().getServer().isSameThread() || !MorphRuntime.active(player)) return;
		// Packets that carry no position fall back to the player's current coordinates.
		Vec3 next = new Vec3(packet.getX(player.getX()), packet.getY(player.getY()),
			packet.getZ(player.getZ()));
		// Positions with non-finite coordinates skip the radius check and go to vanilla handling.
		if (!Double.isFinite(next.x) || !Double.isFinite(next.y) || !Double.isFinite(next.z)) return;
		if (!MorphRuntime.movement(player, next)) {
			// Resync the client position at most every 10 ticks.
			if (player.tickCount >= forest$correction || forest$correction - player.tickCount > 10) {
				forest$correction = player.tickCount + 10;
				player.connection.teleport(player.getX(), player.getY(), player.getZ(),
					player.getYRot(), player.getXRot());
			}
			// The move is cancelled even when no teleport was sent, so rejected positions never
			// apply between corrections.
			ci.cancel();
		}
	}

	@Inject(method = "handleInteract", at = @At("HEAD"), cancellable = true)
	private void forest$noEntityUse(ServerboundInteractPacket packet, CallbackInfo ci) {
		// The same thread check as movement, so the notice and the cancel happen once, on the main
		// thread.
		if (player.level().getServer().isSameThread() && MorphRuntime.active(player)) {
			MorphRuntime.notice(player, "restricted");
			ci.cancel();
		}
	}
}
