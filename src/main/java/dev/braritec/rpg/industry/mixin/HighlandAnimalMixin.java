/*
 * Attaches a HighlandTrust to every Animal through the Carrier interface and stores it with the
 * entity's save data. Every animal has a trust object, but it is written and read only when
 * HighlandStudy.kind for that animal is zero or more; other animals never save or load it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.highlands.HighlandTrust;

import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Animal.class)
abstract class HighlandAnimalMixin implements HighlandTrust.Carrier {
    /**
     * Created fresh for each animal, so an animal loaded without saved trust starts from a new
     * HighlandTrust.
     */
    @Unique private final HighlandTrust forest$trust = new HighlandTrust();
    @Override public HighlandTrust forest$highland() { return forest$trust; }
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput output, CallbackInfo ci) {
        if (HighlandStudy.kind((Animal) (Object) this) >= 0) forest$trust.save(output);
    }
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput input, CallbackInfo ci) {
        if (HighlandStudy.kind((Animal) (Object) this) >= 0) forest$trust.load(input);
    }
}
