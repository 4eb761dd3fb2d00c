/*
 * Speeds up bow charging for server players based on their primary attributes. At the head of
 * releaseUsing, the remaining-use ticks are rewritten so vanilla sees more elapsed draw time than
 * really passed. Resonance weapons and non-player users keep vanilla timing.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.attributes.RpgAttributeRules;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.resonance.ResonanceWeapon;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(BowItem.class)
abstract class BowDexterityChargeMixin {
    /**
     * ordinal 0 with argsOnly targets the first int argument, the remaining use ticks passed into
     * releaseUsing.
     */
    @ModifyVariable(method = "releaseUsing", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int braritecRpg$physicalDrawTime(int remaining, ItemStack stack, Level level, LivingEntity user, int originalRemaining) {
        if (stack.getItem() instanceof ResonanceWeapon || !(user instanceof ServerPlayer player)) {
            return remaining;
        }
        int duration = stack.getUseDuration(user);
        // Clamped at zero so a remaining value above the duration does not give negative draw
        // time.
        int elapsed = Math.max(0, duration - remaining);
        double bonus = RpgAttributeRules.physicalChargeSpeedPercent(PlayerProgressionAttachments.getOrCreate(player).primaryAttributes()) / 100.0;
        // Elapsed time scaled by 1 + bonus, capped at the full duration. For example, duration
        // 72000, remaining 71980 and a 50% bonus give elapsed 20, scaled 30, and a result of
        // 71970.
        return duration - Math.min(duration, (int) Math.round(elapsed * (1.0 + bonus)));
    }
}
