/*
 * Post-processes the charge duration in ticks that vanilla has already computed, and replaces it
 * with a staff-tier value or an attribute-scaled value.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.attributes.RpgAttributeRules;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.resonance.ResonanceWeapon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Re-times the crossbow charge: resonance staffs scale it by their tier's
 * charge ticks, and other weapons held by players charge faster with the
 * player's physical charge speed bonus.
 */
@Mixin(CrossbowItem.class)
abstract class CrossbowResonanceChargeMixin {
    @Inject(method = "getChargeDuration", at = @At("RETURN"), cancellable = true)
    private static void braritecRpg$staffChargeDuration(ItemStack stack, LivingEntity user,
            CallbackInfoReturnable<Integer> cir) {
        // Clamped to at least 1 so both branches below start from a positive duration and never
        // return zero ticks.
        int vanillaAdjusted = Math.max(1, cir.getReturnValue());
        if (stack.getItem() instanceof ResonanceWeapon weapon
                && weapon.resonanceKind() == ResonanceWeapon.Kind.STAFF) {
            // Tier ticks are scaled against a base of 25. For example, with tier ticks 15, a
            // vanilla 25 gives round(25*15/25)=15 and a vanilla 20 gives round(12.0)=12. Staffs
            // return here, so they never get the player bonus.
            cir.setReturnValue(Math.max(1, Math.round(
                    vanillaAdjusted * weapon.resonanceTier().staffChargeTicks()
                            / 25.0F)));
            return;
        }
        // Only server players get the bonus, and the percent becomes a divisor: 25 ticks at a 25%
        // bonus gives ceil(25/1.25)=20. Any other user keeps the clamped vanilla value.
        if (user instanceof ServerPlayer player) {
            double bonus = RpgAttributeRules.physicalChargeSpeedPercent(
                    PlayerProgressionAttachments.getOrCreate(player).primaryAttributes()) / 100.0;
            cir.setReturnValue(Math.max(1,
                    (int) Math.ceil(vanillaAdjusted / (1.0 + bonus))));
        }
    }
}
