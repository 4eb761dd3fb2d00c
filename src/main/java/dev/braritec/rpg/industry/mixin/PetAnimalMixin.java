/*
 * Gives every tamable animal its own PetData, reachable through PetData.Carrier. It stops the
 * animal teleporting to its owner while PetService reports it active. The data is written and read
 * only for animals that PetService.supports accepts.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.pets.PetData;
import dev.braritec.rpg.industry.pets.PetService;

import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attaches pet data to every tamable animal and saves it for supported pets.
 */
@Mixin(TamableAnimal.class)
abstract class PetAnimalMixin implements PetData.Carrier {
    @Unique
    private final PetData forest$pet = new PetData();

    @Override
    public PetData forest$pet() {
        return forest$pet;
    }

    @Inject(method = "tryToTeleportToOwner", at = @At("HEAD"), cancellable = true)
    private void forest$noPanicTeleport(CallbackInfo ci) {
        // Cancelling at the head skips the whole teleport-to-owner attempt while the pet is
        // active.
        if (PetService.active((TamableAnimal) (Object) this)) ci.cancel();
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput out, CallbackInfo ci) {
        // Uses the same supports check as loading, so save and load stay symmetric for each
        // animal.
        if (PetService.supports((TamableAnimal) (Object) this)) forest$pet.save(out);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput in, CallbackInfo ci) {
        if (PetService.supports((TamableAnimal) (Object) this)) forest$pet.load(in);
    }
}
