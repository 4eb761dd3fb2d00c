/*
 * Wraps an arrow's entity hit so that burn tracking follows only a hit that landed. The target's
 * fire ticks, health and absorption are sampled, vanilla's hit runs, and
 * CombatResidualDamage.ignition receives the pre-hit fire ticks if a burning arrow lowered either
 * value.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatResidualDamage;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractArrow.class)
abstract class CombatArrowBurnMixin {
    /** Lets the arrow hit land first, then reports the ignition only if a burning arrow
     * actually lowered the target's health or absorption. */
    @WrapMethod(method = "onHitEntity")
    private void forest$acceptedBurn(EntityHitResult hit, Operation<Void> original) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        // Client arrows and non-living targets skip the bookkeeping but still hit exactly as
        // vanilla does.
        if (arrow.level().isClientSide() || !(hit.getEntity() instanceof LivingEntity target)) {
            original.call(hit);
            return;
        }
        // Sampled before the call because the hit itself can set the target alight, and ignition
        // needs the earlier value.
        int beforeFire = target.getRemainingFireTicks();
        float before = target.getHealth();
        float absorption = target.getAbsorptionAmount();
        original.call(hit);
        // Example: health going from 20 to 17, or absorption from 4 to 0, counts. A hit that
        // leaves both unchanged reports nothing, even from a burning arrow.
        if (arrow.isOnFire() && (target.getHealth() < before
                || target.getAbsorptionAmount() < absorption))
            CombatResidualDamage.ignition(target, arrow, beforeFire);
    }
}
