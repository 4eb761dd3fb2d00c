/*
 * At the end of each server player tick, runs utility recovery the first time profession work is
 * ready and again whenever the player's level changes.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.utility.UtilityExpedition;
import dev.braritec.rpg.industry.utility.UtilityWorldOps;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class UtilityRecoveryMixin {
   /**
    * Starts null, so the first ready tick always counts as a change.
    */
   @Unique private ServerLevel forest$utilityLevel;

   @Inject(method = "tick", at = @At("TAIL"))
   private void recover(CallbackInfo callback) {
      ServerPlayer player = (ServerPlayer)(Object)this;
      // Compares by reference, so only a real move to another level object, such as a dimension
      // change, starts the run.
      if (ProfessionWork.ready() && this.forest$utilityLevel != player.level()) {
         this.forest$utilityLevel = player.level();
         // The steps run in this order every time: world recovery, expedition start recovery, then
         // delivery.
         UtilityWorldOps.recover(player);
         UtilityExpedition.recoverStart(player);
         UtilityExpedition.deliver(player);
      }
   }
}
