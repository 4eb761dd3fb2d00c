/*
 * Lets PurposeForms rewrite or drop each packet that a game-phase connection sends to its player,
 * before the packet reaches the network. Listeners for other connection phases send their packets
 * unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.ui.PurposeForms;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerCommonPacketListenerImpl.class)
abstract class PurposeFormsPacketMixin {
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V")
    private void forest$purposePacket(Packet<?> packet, ChannelFutureListener listener, Operation<Void> original) {
        if ((Object) this instanceof ServerGamePacketListenerImpl game) {
            packet = PurposeForms.project(game.player, packet);
        }
        // A null projection drops the packet; when a completion listener was supplied, an empty
        // bundle is sent in its place so the listener is still attached to a real send and runs.
        // Without a listener nothing is sent.
        if (packet != null) {
            original.call(packet, listener);
        } else if (listener != null) {
            original.call(new ClientboundBundlePacket(List.of()), listener);
        }
    }
}
