/*
 * Filters every packet the server sends to a game connection whose player FunctionMenus.bridged
 * reports true through BestiaryProjection.project, which can return a replacement packet or null.
 * Connections of other kinds, and other players, send packets unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.representation.BestiaryProjection;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import io.netty.channel.ChannelFutureListener;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerCommonPacketListenerImpl.class)
abstract class BestiaryBedrockPacketMixin {
    /**
     * Wrapping the whole send means a replaced packet goes out with the same callback the caller
     * passed.
     */
    @WrapMethod(method = "send(Lnet/minecraft/network/protocol/Packet;Lio/netty/channel/ChannelFutureListener;)V")
    private void forest$creature(
        Packet<?> packet,
        ChannelFutureListener callback,
        Operation<Void> original
    ) {
        if (
            (Object) this instanceof ServerGamePacketListenerImpl game
                && FunctionMenus.bridged(game.player)
        ) {
            packet = BestiaryProjection.project(packet);
        }
        // When project returns null and no callback is attached, nothing at all is sent for this
        // call.
        if (packet != null) {
            original.call(packet, callback);
        } else if (callback != null) {
            // A dropped packet still needs something sent so the listener fires.
            original.call(new ClientboundBundlePacket(List.of()), callback);
        }
    }
}
