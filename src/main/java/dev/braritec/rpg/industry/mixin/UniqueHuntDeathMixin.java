/*
 * Forwards each server-side living entity death, with its cause, to VillageCommissionHunt.death.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.economy.VillageCommissionHunt;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
abstract class UniqueHuntDeathMixin {
   @Shadow protected boolean dead;

   @Inject(method = "die", at = @At("TAIL"))
   private void forest$confirmedQuarry(DamageSource cause, CallbackInfo callback) {
      LivingEntity self = (LivingEntity)(Object)this;
      // The dead flag is read after die finishes, so a call that never marks the entity dead is
      // not reported. Client-side deaths are never forwarded.
      if (this.dead && !self.level().isClientSide()) VillageCommissionHunt.death(self, cause);
   }
}
