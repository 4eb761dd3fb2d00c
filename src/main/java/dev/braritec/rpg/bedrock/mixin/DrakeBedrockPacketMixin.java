/*
 * Passes every packet bound for an authenticated Bedrock player through DrakeProjection while the
 * projection is available. It wraps send(packet, callback) on the server connection listener. For
 * other listeners, for players without an authenticated Bedrock identity, or when the projection
 * is unavailable, each packet is sent unchanged.
 */
package dev.braritec.rpg.bedrock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.drake.DrakeProjection;
import dev.braritec.rpg.official.OfficialBedrockIdentity;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

/** Applies Drake projection only to authenticated Bedrock players. */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class DrakeBedrockPacketMixin {
	/**
	 * Wraps all of send, so each original.call forwards to the next wrapper of send or to the real
	 * method. If no original.call is reached, no packet goes out.
	 */
	@WrapMethod(
			method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V"
	)
	private void forest$drake(Packet<?> packet, ChannelFutureListener callback, Operation<Void> original) {
		// available() is tested first. While it is false, no identity lookup happens and all
		// packets pass through untouched.
		if (DrakeProjection.available()
				&& (Object) this instanceof ServerGamePacketListenerImpl game
				&& OfficialBedrockIdentity.authenticated(game.player.getUUID())) {
			// Every packet of a matching player goes through project, not a filtered subset. A
			// null result means the packet is dropped, and nothing is sent when callback is also
			// null.
			Packet<?> mapped = DrakeProjection.project(packet);
			if (mapped != null) {
				original.call(mapped, callback);
			} else if (callback != null) {
				// Packet dropped: send an empty bundle so the callback still fires.
				original.call(new ClientboundBundlePacket(List.of()), callback);
			}
			// Returning keeps the original packet from following the mapped one.
			return;
		}
		original.call(packet, callback);
	}
}
