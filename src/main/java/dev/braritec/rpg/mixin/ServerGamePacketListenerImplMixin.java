/*
 * Filters two serverbound packets before vanilla handles them. A start-sprinting command is
 * dropped when PlayerEnergyService refuses it, and a beacon configuration packet is dropped when
 * BeaconClaimService does not allow the sending player to configure it. Both checks run at HEAD
 * and cancel the whole handler.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.energy.PlayerEnergyService;
import dev.braritec.rpg.territory.BeaconClaimService;

import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
abstract class ServerGamePacketListenerImplMixin {

    @Inject(method = "handlePlayerCommand", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$blockSprintWithoutEnergy(ServerboundPlayerCommandPacket packet, CallbackInfo callback) {
        // Only START_SPRINTING is gated; stopping a sprint and every other action still reach
        // vanilla.
        if (packet.getAction() != ServerboundPlayerCommandPacket.Action.START_SPRINTING) {
            return;
        }
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).getPlayer();
        if (!PlayerEnergyService.canStartSprinting(player)) {
            // Clears the server-side sprint flag while cancelling, so the player is not left
            // sprinting on the server when the command is refused.
            player.setSprinting(false);
            callback.cancel();
        }
    }

    @Inject(method = "handleSetBeaconPacket", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$protectBeaconConfiguration(ServerboundSetBeaconPacket packet, CallbackInfo callback) {
        ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).getPlayer();
        // Cancelling drops the packet entirely, so none of the requested beacon effects are
        // applied.
        if (!BeaconClaimService.allowsOpenBeaconConfiguration(player)) {
            callback.cancel();
        }
    }
}
