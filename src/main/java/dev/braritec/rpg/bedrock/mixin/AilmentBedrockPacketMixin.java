/*
 * Replaces outgoing packets for authenticated Bedrock players with the form AilmentPackets
 * produces, and leaves all other traffic alone. It wraps every send(packet, callback) call on a
 * server connection listener. Only packets AilmentPackets recognizes are changed, and only on a
 * listener that belongs to an in-game player whose UUID OfficialBedrockIdentity reports as
 * authenticated.
 */
package dev.braritec.rpg.bedrock.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.ailment.AilmentPackets;
import dev.braritec.rpg.official.OfficialBedrockIdentity;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

/** Converts ailment packets for authenticated Bedrock players. */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class AilmentBedrockPacketMixin {
	/**
	 * The whole send call is wrapped. original.call passes the packet on to any other wrapper of
	 * send, or to send itself, and a path that skips original.call sends nothing.
	 */
	@WrapMethod(
			method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V"
	)
	private void forest$representAilment(
			Packet<?> packet,
			ChannelFutureListener callback,
			Operation<Void> original
	) {
		// The cheap packet test runs first. The instanceof check then narrows to the game
		// listener, which is the only one with a player to read, before the identity lookup runs.
		if (AilmentPackets.contains(packet)
				&& (Object) this instanceof ServerGamePacketListenerImpl game
				&& OfficialBedrockIdentity.authenticated(game.player.getUUID())) {
			// With a null result and a null callback, nothing reaches the connection at all.
			Packet<?> projected = AilmentPackets.project(true, packet);
			if (projected != null) {
				original.call(projected, callback);
			} else if (callback != null) {
				// Packet dropped: send an empty bundle so the callback still fires.
				original.call(new ClientboundBundlePacket(List.of()), callback);
			}
			// Returning here keeps the unconverted packet from being sent as well.
			return;
		}
		original.call(packet, callback);
	}
}
