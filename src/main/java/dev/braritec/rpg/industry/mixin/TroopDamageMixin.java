/*
 * Controls damage at the start of hurtServer for every living entity. Hits from a pathfinder mob
 * whose troop budget is inactive are cancelled. Iron golems get their incoming amount reshaped by
 * GolemAbilities.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.city.GolemAbilities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.golem.IronGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class TroopDamageMixin {
   @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
   private void forest$budget(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
      // Returning false reports the hit as not applied, and vanilla damage handling is skipped
      // entirely.
      if (source.getEntity() instanceof PathfinderMob golem && !TroopBudget.active(golem)) callback.setReturnValue(false);
   }

   /**
    * argsOnly rewrites the amount parameter itself, so vanilla's damage code reads the
    * GolemAbilities value. Other entities keep the original amount.
    */
   @ModifyVariable(method = "hurtServer", at = @At("HEAD"), argsOnly = true)
   private float forest$recovery(float amount) {
      return (Object)this instanceof IronGolem golem ? GolemAbilities.incoming(golem, amount) : amount;
   }
}
