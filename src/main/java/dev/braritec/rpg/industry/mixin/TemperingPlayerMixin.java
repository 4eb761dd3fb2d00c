/*
 * Calls TemperingService.apply for server players at the start of each player tick and again at
 * the start of each attack. Both calls come before vanilla's own logic runs.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.tempering.TemperingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class TemperingPlayerMixin {
   @Inject(method = "tick", at = @At("HEAD"))
   private void forest$temperTick(CallbackInfo callback) {
      if ((Object)this instanceof ServerPlayer player) {
         TemperingService.apply(player);
      }
   }

   @Inject(method = "attack", at = @At("HEAD"))
   private void forest$temperAttack(Entity target, CallbackInfo callback) {
      // Applying again at the head of attack means the attack reads the state apply leaves, not
      // the state from the last tick.
      if ((Object)this instanceof ServerPlayer player) {
         TemperingService.apply(player);
      }
   }
}
