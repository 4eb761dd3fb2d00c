/*
 * Switches off soft collision involving players in managed TNT run levels. isPushable reports
 * false for players there, so they are not treated as pushable. The push hook cancels every push
 * in which either side is a player, which also covers a mob pushing a player and a player pushing
 * a mob.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.TntRunWorld;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class TntRunLivingMixin {
    /** Prevents vanilla soft collision for players in managed TNT run levels. */
    @Inject(method = "isPushable", at = @At("HEAD"), cancellable = true)
    private void noPush(CallbackInfoReturnable<Boolean> ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player && TntRunWorld.managed(self.level())) ci.setReturnValue(false);
    }

    @Inject(method = "push(Lnet/minecraft/world/entity/Entity;)V", at = @At("HEAD"), cancellable = true)
    private void noContact(Entity other, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // The level checked is the pushing entity's own level.
        if ((self instanceof Player || other instanceof Player) && TntRunWorld.managed(self.level())) ci.cancel();
    }
}
