/*
 * Adds troop behaviour to mob AI around serverAiStep and setTarget. Before each AI step, a
 * pathfinder mob with an active order gets a TroopGoal once, then a target update. After the step,
 * every mob goes through FarmTether.guide, and pathfinder mobs without an active budget lose their
 * target. setTarget refuses targets the order rules out.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.FarmTether;
import dev.braritec.rpg.industry.TroopBudget;
import dev.braritec.rpg.industry.TroopCommand;
import dev.braritec.rpg.industry.TroopGoal;
import dev.braritec.rpg.industry.TroopOrders;
import dev.braritec.rpg.industry.TroopPlatform;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class TroopAiMixin {
   /**
    * The flag is not saved, so a mob rebuilt from disk gets its goal added again on the new
    * instance.
    */
   @Unique private boolean forest$troopGoal;

   @Inject(method = "serverAiStep", at = @At("HEAD"))
   private void forest$orders(CallbackInfo callback) {
      if ((Object)this instanceof PathfinderMob self && TroopOrders.active(self) != null) {
         if (!this.forest$troopGoal) {
            // Priority 0 puts the troop goal ahead of goals with higher numbers.
            self.getGoalSelector().addGoal(0, new TroopGoal(self));
            this.forest$troopGoal = true;
         }
         TroopGoal.targetTick(self);
      }
   }

   @Inject(method = "serverAiStep", at = @At("RETURN"))
   private void forest$herding(CallbackInfo callback) {
      FarmTether.guide((Mob)(Object)this);
      // Clearing with null always passes the setTarget hook, because that hook only judges
      // non-null targets.
      if ((Object)this instanceof PathfinderMob golem && !TroopBudget.active(golem)) golem.setTarget(null);
   }

   @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
   private void forest$ceaseFire(LivingEntity target, CallbackInfo callback) {
      if (target != null && (Object)this instanceof PathfinderMob golem) {
         TroopOrders.Order order = TroopOrders.active(golem);
         // A new target is refused when the budget is inactive. With an order, it is also refused
         // when the order ceases fire, is a retreat (stored as the RETREAT ordinal), or the
         // platform says the target is no enemy of the owner and home.
         if (!TroopBudget.active(golem) || order != null && (order.cease()
                 || order.command() == TroopCommand.RETREAT.ordinal()
                 || !TroopPlatform.get().enemy(golem, order.owner(), order.home(), target))) callback.cancel();
      }
   }
}
