/*
 * Wraps the common packet send path so game-connection packets for bridged players pass through
 * ArtifactProjection first. Packets for other players, and for non-game connections, are sent
 * unchanged. If the projection returns null, the packet is dropped, unless a callback is attached.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.artifact.ArtifactProjection;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Projects outgoing packets for bridged players. When the projection drops a
 * packet but a callback is waiting, an empty bundle is sent in its place so
 * the callback still fires. Other players' packets pass through unchanged.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class ArtifactBedrockPacketMixin {
	@WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V")
	private void forest$ritual(Packet<?> packet, ChannelFutureListener callback, Operation<Void> original) {
		Packet<?> sent = packet;
		if ((Object) this instanceof ServerGamePacketListenerImpl game && FunctionMenus.bridged(game.player)) {
			sent = ArtifactProjection.project(packet);
		}
		// A dropped packet with a callback is replaced by an empty bundle, so the callback still
		// fires. Without a callback, nothing is sent.
		if (sent != null) original.call(sent, callback);
		else if (callback != null) original.call(new ClientboundBundlePacket(List.of()), callback);
	}
}
