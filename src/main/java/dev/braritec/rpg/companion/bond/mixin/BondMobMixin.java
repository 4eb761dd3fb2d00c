/*
 * Adds two per-mob epoch counters, one for bonds and one for refuges, that other code reads and
 * writes through the carrier interfaces. The counters are saved with the mob and restored when it
 * loads. The mixin also lets BondService veto any target a mob tries to pick.
 */
package dev.braritec.rpg.companion.bond.mixin;

import dev.braritec.rpg.companion.bond.BondCarrier;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.pets.RefugeCarrier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class BondMobMixin implements BondCarrier, RefugeCarrier {
    /**
     * Both epochs start at 0 on a fresh mob, and 0 is also what an absent save key loads as.
     */
    @Unique
    private long forest$refugeEpoch;

    @Unique
    private long forest$bondEpoch;

    @Override
    public long forestRefugeEpoch() {
        return forest$refugeEpoch;
    }

    @Override
    public void forestRefugeEpoch(final long value) {
        forest$refugeEpoch = value;
    }

    @Override
    public long forestBondEpoch() {
        return forest$bondEpoch;
    }

    @Override
    public void forestBondEpoch(final long value) {
        forest$bondEpoch = value;
    }

    // Epochs are only written when set; missing keys read back as 0
    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(final ValueOutput output, final CallbackInfo ci) {
        // Zero and negative values are never written, so either one comes back as 0 after a
        // reload.
        if (forest$bondEpoch > 0) {
            output.putLong("forest_bond_epoch_242", forest$bondEpoch);
        }
        if (forest$refugeEpoch > 0) {
            output.putLong("forest_refuge_epoch_368", forest$refugeEpoch);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(final ValueInput input, final CallbackInfo ci) {
        // Loading always overwrites the in-memory values, resetting either epoch to 0 when its key
        // is missing.
        forest$bondEpoch = input.getLongOr("forest_bond_epoch_242", 0L);
        forest$refugeEpoch = input.getLongOr("forest_refuge_epoch_368", 0L);
    }

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void forest$target(final LivingEntity target, final CallbackInfo ci) {
        if (!BondService.targetAllowed((Mob) (Object) this, target)) {
            ci.cancel();
        }
    }
}
