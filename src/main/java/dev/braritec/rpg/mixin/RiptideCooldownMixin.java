/*
 * Puts riptide spins on a shared cooldown. use and releaseUsing are refused while the stack's
 * cooldown is active, and a release that returns true starts PearlActionCooldown.RIPTIDE for
 * PearlActionCooldown.ticks(). Because RiptideCooldownGroupMixin maps riptide stacks to RIPTIDE,
 * isOnCooldown(stack) here checks the same group that addCooldown starts.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.combat.PearlActionCooldown;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TridentItem.class)
abstract class RiptideCooldownMixin {

    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void forest$waitForSpin(
            Level level,
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> result
    ) {
        ItemStack stack = player.getItemInHand(hand);
        // Returning FAIL at HEAD stops the player from even starting to charge the spin during the
        // cooldown.
        if (PearlActionCooldown.isRiptide(stack)
                && player.getCooldowns().isOnCooldown(stack)) {
            result.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "releaseUsing", at = @At("HEAD"), cancellable = true)
    private void forest$guardSpinRelease(
            ItemStack stack,
            Level level,
            LivingEntity user,
            int remaining,
            CallbackInfoReturnable<Boolean> result
    ) {
        // Guards the release as well, so a charge still in progress while the cooldown is active
        // cannot spin; false reports that the release did nothing.
        if (user instanceof Player player
                && PearlActionCooldown.isRiptide(stack)
                && player.getCooldowns().isOnCooldown(stack)) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "releaseUsing", at = @At("RETURN"))
    private void forest$cooldownSuccessfulSpin(
            ItemStack stack,
            Level level,
            LivingEntity user,
            int remaining,
            CallbackInfoReturnable<Boolean> result
    ) {
        // Only a release that reported success starts the cooldown. A release refused by the guard
        // above returns early with false, so it never restarts or extends the cooldown.
        if (result.getReturnValueZ()
                && user instanceof Player player
                && PearlActionCooldown.isRiptide(stack)) {
            player.getCooldowns().addCooldown(
                    PearlActionCooldown.RIPTIDE,
                    PearlActionCooldown.ticks()
            );
        }
    }
}
