/*
 * Wraps every packet send on the common listener. For game connections it hands the packet to the
 * anti-xray service on the server thread and sends whatever packet comes back.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.official.OfficialAntiXrayService;

import io.netty.channel.ChannelFutureListener;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerCommonPacketListenerImpl.class)
abstract class AntiXrayPacketMixin {
    /** Passes game packets through the anti-xray filter on the server thread before sending. */
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V")
    private void forest$resourceSnapshot(Packet<?> packet, ChannelFutureListener callback,
            Operation<Void> original) {
        // Non-game listeners skip the filter and send directly.
        if ((Object) this instanceof ServerGamePacketListenerImpl game) {
            MinecraftServer server = game.player.level().getServer();
            if (!server.isSameThread()) {
                // Sends from other threads are rescheduled onto the server thread.
                Packet<?> pending = packet;
                // game.send re-enters this wrapper on the server thread, where the filter then
                // applies. The packet may go out after sends made in the meantime.
                server.execute(() -> game.send(pending, callback));
                return;
            }
            packet = OfficialAntiXrayService.outgoing(game.player.level(), packet);
        }
        original.call(packet, callback);
    }
}
