/*
 * Lengthens the crossbow charge time by the ballistic draw ticks when the crossbow carries the
 * ballistic rune. It does this by rewriting the return value of getChargeDuration.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.mastery.CombatRunes;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds the ballistic draw ticks to the crossbow reload itself. */
@Mixin(CrossbowItem.class)
abstract class RunicBallisticCrossbowMixin {
    @Inject(method = "getChargeDuration", at = @At("RETURN"), cancellable = true)
    private static void forest$longerReload(ItemStack crossbow, LivingEntity user,
                                             CallbackInfoReturnable<Integer> ticks) {
        // The vanilla duration is first raised to at least 8 ticks, and the extra ticks are added
        // after that. For example, a vanilla duration of 5 with 10 extra ticks becomes max(8, 5) +
        // 10 = 18.
        if (CombatRunes.has(crossbow, CombatRunes.Kind.BALLISTIC))
            ticks.setReturnValue(Math.max(8, ticks.getReturnValue())
                    + RunicArtRules.get().ballisticDrawTicks());
    }
}
