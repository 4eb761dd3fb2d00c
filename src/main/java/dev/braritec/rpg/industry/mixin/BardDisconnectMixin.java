/*
 * When a game connection closes, the player is removed from BardService and then from
 * MonumentService, before any vanilla disconnect handling runs.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.monument.MonumentService;
import dev.braritec.rpg.industry.music.BardService;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Removes the player from bard and monument sessions when the connection closes. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class BardDisconnectMixin {
    @Shadow public ServerPlayer player;

    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void forest$stopConcert(DisconnectionDetails reason, CallbackInfo ci) {
        // Both calls are unconditional, so each leave must accept a player who is in no session.
        BardService.leave(player);
        MonumentService.leave(player);
    }
}
