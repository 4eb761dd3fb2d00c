/*
 * Replaces the burn time that the Ignite enchantment effect passes to igniteForSeconds when
 * fire_aspect or flame are being applied. It reads the enchantment from RunicGradeScope and takes
 * the duration from RunicCombat.fireSeconds for the grade that apply received.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.enchanting.RunicGradeScope;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.effects.Ignite;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(Ignite.class)
abstract class RunicFireDurationMixin {
    @ModifyArg(method = "apply", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;igniteForSeconds(F)V"), index = 0)
    private float forest$fireBudget(float seconds,
            @Local(argsOnly = true) int grade,
            @Local(argsOnly = true) Entity target) {
        Holder<Enchantment> enchantment = RunicGradeScope.current();
        // Outside a grade scope current() is null, and non-living targets also keep vanilla's
        // seconds. Both paths leave vanilla behaviour unchanged.
        if (!(target instanceof LivingEntity) || enchantment == null) return seconds;
        // Only these two default-namespace enchantments get the graded budget. Any other
        // enchantment using Ignite keeps its own duration.
        return enchantment.is(Identifier.withDefaultNamespace("fire_aspect"))
                || enchantment.is(Identifier.withDefaultNamespace("flame"))
                ? RunicCombat.fireSeconds(grade) : seconds;
    }
}
