/*
 * Overrides the calculate result of linear and levels-squared enchantment values while a runic
 * grade scope is active, feeding in a compressed effective level instead of the raw grade.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicGradeScope;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.world.item.enchantment.LevelBasedValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Leaves grades up to five unchanged and grows higher grades along a square-root curve, capped at grade fifty. */
@Mixin({LevelBasedValue.Linear.class, LevelBasedValue.LevelsSquared.class})
abstract class RunicGradeValueMixin {
    @Inject(method = "calculate", at = @At("HEAD"), cancellable = true)
    private void forest$boundedGrade(int grade, CallbackInfoReturnable<Float> cir) {
        // Grades 5 and below, and every call outside a grade scope, fall through to vanilla.
        if (grade <= 5 || !RunicGradeScope.active()) return;
        // With growth g, grade 14 gives 5 + sqrt(9) * g = 5 + 3g, and grade 80 is capped to 5 +
        // sqrt(45) * g. The level stays a float, so fractional levels reach the formulas below.
        float level = (float) (5 + Math.sqrt(Math.min(50, grade) - 5)
                * RunicArtRules.get().harmonicGrowth());
        // Each formula is vanilla's shape evaluated at the float level: base plus
        // perLevelAboveFirst per level above 1, or level squared plus added.
        if ((Object) this instanceof LevelBasedValue.Linear value)
            cir.setReturnValue(value.base() + value.perLevelAboveFirst() * (level - 1.0F));
        else if ((Object) this instanceof LevelBasedValue.LevelsSquared value)
            cir.setReturnValue(level * level + value.added());
    }
}
