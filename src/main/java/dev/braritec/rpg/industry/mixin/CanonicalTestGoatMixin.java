/*
 * Goats for which CreativeMobContexts.progressExcluded is true never drop a horn. dropHorn reports
 * false without running vanilla.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.world.entity.animal.goat.Goat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Goat.class)
abstract class CanonicalTestGoatMixin {
    @Inject(method = "dropHorn", at = @At("HEAD"), cancellable = true)
    private void forest$noTestHorn(CallbackInfoReturnable<Boolean> ci) {
        // This uses progressExcluded, not test, so its rule can differ from the explosion and
        // dragon filters.
        if (CreativeMobContexts.progressExcluded((Goat) (Object) this)) ci.setReturnValue(false);
    }
}
