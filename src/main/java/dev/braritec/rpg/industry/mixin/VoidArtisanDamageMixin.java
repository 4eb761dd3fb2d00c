/*
 * Routes damage to void artisans around the Enderman damage handler, after scaling the amount with
 * the artisan's own incoming method.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.VoidArtisan;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enderman;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Enderman.class)
abstract class VoidArtisanDamageMixin extends Monster {
   /**
    * Extending Monster is what makes super.hurtServer reachable from the hook.
    */
   protected VoidArtisanDamageMixin(EntityType<? extends Monster> type, Level level) {
      super(type, level);
   }

   @Inject(method = "hurtServer", at = @At("HEAD"), cancellable = true)
   private void forest$artisan(ServerLevel level, DamageSource source, float amount, CallbackInfoReturnable<Boolean> callback) {
      // super.hurtServer skips Enderman's own override and runs the superclass handler with the
      // scaled amount. Its result becomes the return value, and other endermen keep vanilla
      // handling.
      if ((Object)this instanceof VoidArtisan self) callback.setReturnValue(super.hurtServer(level, source, self.incoming(amount)));
   }
}
