/*
 * Lets CompanionBreedingService gate and follow each animal breed in three steps on the same call.
 * At the head it may veto the breed. Right after the child is added to the level it commits with
 * the child in hand. At the method's return it finishes, whichever return path is taken.
 */
package dev.braritec.rpg.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.companion.CompanionBreedingService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Animal.class)
abstract class AnimalBreedingMixin {
    @Inject(method = "spawnChildFromBreeding", at = @At("HEAD"), cancellable = true)
    private void braritec$requireReadyParents(ServerLevel level, Animal partner, CallbackInfo ci) {
        // If allows returns false the breed is cancelled before any child is created.
        if (!CompanionBreedingService.allows((Animal) (Object) this, partner)) {
            ci.cancel();
        }
    }

    @Inject(
            method = "spawnChildFromBreeding",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntityWithPassengers(Lnet/minecraft/world/entity/Entity;)V", shift = At.Shift.AFTER)
    )
    private void braritec$commitAfterChildExists(
            ServerLevel level,
            Animal partner,
            CallbackInfo ci,
            @Local AgeableMob child
    ) {
        CompanionBreedingService.commitAfterSpawn(level, (Animal) (Object) this, partner, child);
    }

    /**
     * Runs at every return of spawnChildFromBreeding that vanilla reaches, including early
     * returns, so the service can close out state it set earlier.
     */
    @Inject(method = "spawnChildFromBreeding", at = @At("RETURN"))
    private void braritec$finishLivestockBreeding(ServerLevel level, Animal partner, CallbackInfo ci) {
        CompanionBreedingService.finishBreeding((Animal) (Object) this, partner);
    }
}
