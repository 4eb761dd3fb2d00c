/*
 * Runs AerialMobilityRules.sanitize at two EnchantmentHelper entry points. It runs when a
 * durability change is processed for a stack, and when a random equipped item with an XP-repair
 * effect is about to be chosen. Both injections are at HEAD and never cancel, so vanilla proceeds
 * with its original arguments and return value.
 */
package dev.braritec.rpg.mobility.mixin;

import dev.braritec.rpg.mobility.AerialMobilityRules;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnchantmentHelper.class)
abstract class ElytraEnchantmentEffectsMixin {
    /** Runs the stack seam before a durability change is processed. */
    @Inject(method = "processDurabilityChange", at = @At("HEAD"))
    private static void forest$beforeWear(ServerLevel level, ItemStack stack, int damage,
            CallbackInfoReturnable<Integer> ci) {
        // Placed at HEAD, so the stack is checked before vanilla adjusts the incoming damage
        // through enchantment effects.
        AerialMobilityRules.sanitize(stack);
    }

    /** Runs the stack seam over equipped gear before an XP repair target is picked. */
    @Inject(method = "getRandomItemWith", at = @At("HEAD"))
    private static void forest$beforeXpRepair(DataComponentType<?> effect, LivingEntity entity,
            Predicate<ItemStack> predicate, CallbackInfoReturnable<Optional<EnchantedItemInUse>> ci) {
        // Reference comparison against the effect constant. Lookups for any other effect component
        // skip the loop entirely.
        if (effect == EnchantmentEffectComponents.REPAIR_WITH_XP) {
            // Every slot in EquipmentSlot.VALUES is visited, empty ones included. sanitize only
            // checks for null, so empty stacks pass through.
            for (EquipmentSlot slot : EquipmentSlot.VALUES) {
                AerialMobilityRules.sanitize(entity.getItemBySlot(slot));
            }
        }
    }
}
