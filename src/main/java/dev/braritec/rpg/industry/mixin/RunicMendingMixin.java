/*
 * Raises the durability that mending repairs from experience once the item's runic mending grade,
 * read through RunicEquipment.level, is above 1. The increase grows logarithmically with the
 * grade.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicEquipment;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
abstract class RunicMendingMixin {
    @Inject(method = "modifyDurabilityToRepairFromXp", at = @At("RETURN"), cancellable = true)
    private static void forest$advancedMending(ServerLevel level, ItemStack item, int durability,
            CallbackInfoReturnable<Integer> cir) {
        int grade = RunicEquipment.level(item, level, "mending");
        // Grades 0 and 1, non-positive input and a zero or negative vanilla result all keep
        // vanilla's value.
        if (grade <= 1 || durability <= 0 || cir.getReturnValue() <= 0) return;
        // With a vanilla result of 10, grade 3 and growth 1, the result is 10 * (1 + ln 3), about
        // 20.98, floored to 20. The value is clamped so it cannot pass Integer.MAX_VALUE.
        cir.setReturnValue((int) Math.min(Integer.MAX_VALUE, Math.floor(cir.getReturnValue()
                * (1.0 + Math.log1p(grade - 1) * RunicArtRules.get().mendingGrowth()))));
    }
}
