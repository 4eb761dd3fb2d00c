/*
 * Makes a bow that carries the ballistic rune need ballisticDrawTicks more ticks of drawing to
 * reach each power level on release. The handler wraps the getPowerForTime call in releaseUsing.
 * It changes only the tick count that is passed in, so vanilla's power curve still applies.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A ballistic bow needs extra draw ticks before it reaches the same power on
 * release.
 */
@Mixin(BowItem.class)
abstract class RunicBallisticBowMixin {
    @WrapOperation(method = "releaseUsing",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/BowItem;getPowerForTime(I)F"))
    private float forest$longerDraw(int elapsedTicks, Operation<Float> power,
                                    @Local(argsOnly = true) ItemStack bow) {
        // Subtracts the extra ticks before the power curve is read. For example, with
        // ballisticDrawTicks at 10, holding for 25 ticks gives the power of 15. Holding for less
        // than 10 ticks is floored at 0 rather than going negative.
        int effective = CombatRunes.has(bow, CombatRunes.Kind.BALLISTIC)
                ? Math.max(0, elapsedTicks - RunicArtRules.get().ballisticDrawTicks())
                : elapsedTicks;
        return power.call(effective);
    }
}
