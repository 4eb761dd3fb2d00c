/*
 * Wraps every outgoing packet send, and the disconnect text, for game connections whose player
 * FunctionMenus.bridged reports as bridged. Each packet passes through RailwayProjection, then
 * RunicBridgePresentation with the client's language, then BedrockTextPackets, and a null result
 * drops it. Configuration connections and non-bridged players are sent unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.mastery.RunicBridgePresentation;
import dev.braritec.rpg.industry.representation.RailwayProjection;
import dev.braritec.rpg.industry.ui.BedrockTextPackets;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Projects outgoing packets and disconnect text for bridged players. */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class BedrockTextPacketMixin {
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V")
    private void forest$localizedText(Packet<?> packet, ChannelFutureListener callback,
            Operation<Void> original) {
        if ((Object) this instanceof ServerGamePacketListenerImpl game
                && FunctionMenus.bridged(game.player)) {
            // The locale comes from the client's reported language setting and drives both text
            // stages.
            String locale = game.player.clientInformation().language();
            packet = RailwayProjection.project(packet);
            packet = RunicBridgePresentation.project(locale, packet);
            // A null from RunicBridgePresentation skips the last stage and suppresses the packet.
            if (packet != null) packet = BedrockTextPackets.project(locale, packet);
        }
        // When a packet is suppressed and a callback exists, an empty bundle is sent in its place
        // so the listener still fires; with no callback, nothing is sent.
        if (packet != null) original.call(packet, callback);
        // Always resolve the callback, even when the projection suppresses the packet.
        else if (callback != null)
            original.call(new ClientboundBundlePacket(List.of()), callback);
    }

    @ModifyVariable(method = "disconnect(Lnet/minecraft/network/chat/Component;)V",
            at = @At("HEAD"), argsOnly = true)
    private Component forest$localizedDisconnect(Component reason) {
        // The reason is replaced before vanilla disconnect uses it, so a bridged client gets the
        // kick text through BedrockTextPackets.text in its own language.
        return (Object) this instanceof ServerGamePacketListenerImpl game
                && FunctionMenus.bridged(game.player)
                ? BedrockTextPackets.text(game.player.clientInformation().language(), reason)
                : reason;
    }
}
