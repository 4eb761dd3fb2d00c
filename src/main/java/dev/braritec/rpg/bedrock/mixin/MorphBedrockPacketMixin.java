/*
 * Runs every packet sent to an authenticated Bedrock player through MorphProjection before it is
 * sent. It wraps send(packet, callback) on the server connection listener. Listeners that are not
 * in-game, and players without an authenticated Bedrock identity, get each packet unchanged.
 */
package dev.braritec.rpg.bedrock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.morph.MorphProjection;
import dev.braritec.rpg.official.OfficialBedrockIdentity;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

/** Converts forms for authenticated Bedrock players. */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class MorphBedrockPacketMixin {
	/**
	 * Wrapping all of send means original.call hands the packet to the next wrapper or to send
	 * itself. If it is skipped, nothing is sent.
	 */
	@WrapMethod(
			method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V"
	)
	private void forest$form(Packet<?> packet, ChannelFutureListener callback, Operation<Void> original) {
		// Unlike the ailment and drake wrappers, there is no availability or packet-type test
		// here. Every packet for such a player goes to MorphProjection.project.
		if ((Object) this instanceof ServerGamePacketListenerImpl game
				&& OfficialBedrockIdentity.authenticated(game.player.getUUID())) {
			// A null result drops the packet. With no callback, nothing at all is sent for it.
			Packet<?> mapped = MorphProjection.project(packet);
			if (mapped != null) {
				original.call(mapped, callback);
			} else if (callback != null) {
				// Packet dropped: send an empty bundle so the callback still fires.
				original.call(new ClientboundBundlePacket(List.of()), callback);
			}
			// Returning prevents the unmapped packet from also being sent.
			return;
		}
		original.call(packet, callback);
	}
}
