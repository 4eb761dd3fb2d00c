/*
 * Gives every AbstractHorse its own StableData, exposed through the Carrier interface. The data is
 * saved and loaded alongside the horse's vanilla data. Each server-side tick first hands the horse
 * to StableService.install.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.stables.StableData;
import dev.braritec.rpg.industry.stables.StableService;

import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractHorse.class)
abstract class StableHorseMixin implements StableData.Carrier {
    /**
     * One instance per horse, created with the entity. Loading fills this same object rather than
     * replacing it.
     */
    @Unique private final StableData forest$stable = new StableData();

    @Override
    public StableData forest$stable() {
        return forest$stable;
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void forest$install(CallbackInfo ci) {
        // Called at the start of every server tick, not only once. StableService.install is
        // therefore invoked repeatedly for the same horse. Client-side copies never call it.
        if (!((AbstractHorse) (Object) this).level().isClientSide()) StableService.install((AbstractHorse) (Object) this);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput output, CallbackInfo ci) {
        // Appended after vanilla's fields. load below reads at TAIL too, so both directions run
        // after the vanilla data.
        forest$stable.save(output);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput input, CallbackInfo ci) {
        forest$stable.load(input);
    }
}
