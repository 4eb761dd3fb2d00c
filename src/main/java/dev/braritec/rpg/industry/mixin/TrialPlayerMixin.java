/*
 * Runs TrialService.tick for each server player at the end of that player's tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.trial.TrialService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class TrialPlayerMixin {
   /**
    * TAIL placement means the trial logic sees the player after all of vanilla's updates for that
    * tick.
    */
   @Inject(method = "tick", at = @At("TAIL"))
   private void forest$trial(CallbackInfo callback) { TrialService.tick((ServerPlayer)(Object)this); }
}
