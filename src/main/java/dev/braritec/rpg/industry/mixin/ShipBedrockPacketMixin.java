/*
 * Wraps every send on a server packet listener. For game listeners, ShipProjection may rewrite or
 * drop the packet before the original send runs.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.naval.ShipProjection;
import dev.braritec.rpg.industry.naval.ShipSurface;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

/** Passes outgoing game packets through the ship projection before they are sent. */
@Mixin(ServerCommonPacketListenerImpl.class)
abstract class ShipBedrockPacketMixin {
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V")
    private void forest$hull(Packet<?> packet, ChannelFutureListener callback, Operation<Void> original) {
        // Only game-phase listeners have a player, so packets from other phases go out unchanged.
        if ((Object) this instanceof ServerGamePacketListenerImpl game) {
            // Projection runs when the player is bridged through FunctionMenus or any ship surface
            // exists, and the bridged flag is passed on to the projection.
            boolean verified = FunctionMenus.bridged(game.player);
            if (verified || ShipSurface.any()) packet = ShipProjection.project(game, packet, verified);
        }
        // A dropped packet with a callback is replaced by an empty bundle so the callback still runs.
        if (packet != null) original.call(packet, callback);
        else if (callback != null) original.call(new ClientboundBundlePacket(List.of()), callback);
    }
}
