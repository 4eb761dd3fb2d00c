/*
 * Runs MonumentService, SkyService and BardService for each server player after that player's own
 * tick completes. They always run in that order, so later services see changes the earlier ones
 * made in the same tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.monument.MonumentService;
import dev.braritec.rpg.industry.music.BardService;
import dev.braritec.rpg.industry.sky.SkyService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class SkyObserverMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$sky(CallbackInfo ci) {
        ServerPlayer player = (ServerPlayer) (Object) this; MonumentService.tick(player); SkyService.tick(player); BardService.tick(player);
    }
}
