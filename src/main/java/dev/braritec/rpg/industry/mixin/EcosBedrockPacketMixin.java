/*
 * Rewrites outgoing packets through EcosProjection.project for players whose function menus are
 * bridged, before the packets reach the connection.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.representation.EcosProjection;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerCommonPacketListenerImpl.class) abstract class EcosBedrockPacketMixin {
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;"
        + "Lio/netty/channel/ChannelFutureListener;)V")
    private void forest$ecos(Packet<?> packet, ChannelFutureListener callback,
        Operation<Void> original) {
        // Only game-phase listeners carry a player; packets on other listeners pass through
        // untouched.
        if ((Object) this instanceof ServerGamePacketListenerImpl game
                && FunctionMenus.bridged(game.player))
            packet = EcosProjection.project(packet);
        // A null projection drops the packet; if a callback was attached, an empty bundle packet
        // is sent in its place so the callback is still handed to send.
        if (packet != null) original.call(packet, callback);
        else if (callback != null) original.call(new ClientboundBundlePacket(List.of()), callback);
    }
}
