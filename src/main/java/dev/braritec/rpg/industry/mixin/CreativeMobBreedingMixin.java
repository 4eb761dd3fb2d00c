/*
 * Stops an animal from entering breeding mode when CreativeMobContexts.test reports it, by forcing
 * canFallInLove to return false.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Animal.class)
abstract class CreativeMobBreedingMixin {
    @Inject(method = "canFallInLove", at = @At("HEAD"), cancellable = true)
    private void forest$testCannotBreedProgress(final CallbackInfoReturnable<Boolean> ci) {
        // This uses test rather than progressExcluded, which the advancement hooks use.
        if (CreativeMobContexts.test((Entity)(Object)this)) ci.setReturnValue(false);
    }
}
