/*
 * Adjusts the tick and water drag of throwable projectiles for the two tagged kinds of snowball.
 * Tagged snowballs may end their tick early when StoneFlight.beforeTick or
 * BestiaryBolts.beforeTick returns false. A bolt in visible flight keeps almost all of its speed
 * through water instead of losing a fifth of it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.creature.bestiary.BestiaryBolts;
import dev.braritec.rpg.creature.bestiary.StoneFlight;

import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ThrowableProjectile.class)
abstract class StoneFlightTickMixin {
    /**
     * Swaps the 0.8 water inertia constant in applyInertia. Returning 0.99 keeps 99% of velocity
     * per tick, against 80%, but only when the projectile is a Snowball that BestiaryBolts reports
     * as in visible flight.
     */
    @ModifyConstant(method = "applyInertia", constant = @Constant(floatValue = 0.8F))
    private float forest$canonicalWaterFlight(float original) {
        return (Object) this instanceof Snowball bolt
                && BestiaryBolts.visibleFlight(bolt) ? 0.99F : original;
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void forest$finiteStone(CallbackInfo ci) {
        if ((Object) this instanceof Snowball stone) {
            // The two tag checks are separate ifs, not an else chain. A snowball with both tags
            // has both beforeTick methods run, and either one returning false cancels the tick.
            if (stone.entityTags().contains("forest_first_stone_v1") && !StoneFlight.beforeTick(stone)) ci.cancel();
            if (stone.entityTags().contains("forest_bestiary_bolt_v1") && !BestiaryBolts.beforeTick(stone)) ci.cancel();
        }
    }
}
