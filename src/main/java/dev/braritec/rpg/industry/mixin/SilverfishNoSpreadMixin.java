/*
 * Disables the silverfish goal of merging into stone: canUse always returns false, so that goal
 * never starts for any silverfish.
 */
package dev.braritec.rpg.industry.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.world.entity.monster.Silverfish$SilverfishMergeWithStoneGoal") abstract class SilverfishNoSpreadMixin {
    @Inject(method = "canUse", at = @At("HEAD"), cancellable = true) private void forest$noSpread(CallbackInfoReturnable<Boolean> ci) {
        ci.setReturnValue(false);
    }
}
