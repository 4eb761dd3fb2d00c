/*
 * Runs PetService.install for tamable animals at the head of every server AI step, before vanilla
 * AI runs. Active pets also refuse to take a target.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.pets.PetService;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class PetMobMixin {
    @Inject(method = "serverAiStep", at = @At("HEAD"))
    private void forest$household(CallbackInfo ci) {
        if ((Object) this instanceof TamableAnimal pet) PetService.install(pet);
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void forest$peaceful(LivingEntity target, CallbackInfo ci) {
        // Only non-null targets are blocked, so an active pet can still clear its target by
        // setting it to null.
        if (target != null && PetService.active((Mob) (Object) this)) ci.cancel();
    }
}
