/*
 * Reports every call to Entity.setRemainingFireTicks to CombatResidualDamage.fireChanged before
 * the field is written, passing the old and the new tick count.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.combat.CombatResidualDamage;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class CombatBurnExpiryMixin {
    @Shadow private int remainingFireTicks;

    /** Reports every change of the remaining fire ticks with the previous and next value. */
    @Inject(method = "setRemainingFireTicks", at = @At("HEAD"))
    private void forest$endObservedBurn(int next, CallbackInfo ci) {
        // Runs at HEAD, so the shadowed field still holds the old value. The report is sent even
        // when next equals it.
        CombatResidualDamage.fireChanged((Entity) (Object) this, remainingFireTicks, next);
    }
}
