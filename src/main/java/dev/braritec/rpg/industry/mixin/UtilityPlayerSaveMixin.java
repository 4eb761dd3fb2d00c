/*
 * Appends the player's resource utility data to the saved player data when profession work is
 * ready.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class UtilityPlayerSaveMixin {
   @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
   private void utilitySave(ValueOutput output, CallbackInfo callback) {
      ServerPlayer player = (ServerPlayer)(Object)this;
      // Before ready, nothing is written, so saves made then carry no resource utility entry.
      if (ProfessionWork.ready()) {
         // A missing "resource_utilities" compound is written as an empty one under
         // "forest_resource_utilities".
         output.store("forest_resource_utilities", CompoundTag.CODEC, ProfessionWork.activity(player).getCompoundOrEmpty("resource_utilities"));
      }
   }
}
