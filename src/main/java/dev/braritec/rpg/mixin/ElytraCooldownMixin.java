/*
 * Puts the elytra under an item cooldown after each successful glide start and refuses new glides
 * while that cooldown runs. The HEAD check and the RETURN hook work as a pair around
 * tryToStartFallFlying.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.combat.PearlActionCooldown;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class ElytraCooldownMixin {
    @Inject(method = "tryToStartFallFlying", at = @At("HEAD"), cancellable = true)
    private void forest$waitForGlide(CallbackInfoReturnable<Boolean> result) {
        Player player = (Player) (Object) this;
        // A player who is already gliding is not blocked; only fresh launches have to wait out the
        // cooldown.
        if (!player.isFallFlying()
                && player.getCooldowns().isOnCooldown(Items.ELYTRA.getDefaultInstance())) {
            result.setReturnValue(false);
        }
    }

    @Inject(method = "tryToStartFallFlying", at = @At("RETURN"))
    private void forest$cooldownSuccessfulLaunch(CallbackInfoReturnable<Boolean> result) {
        if (result.getReturnValueZ()) {
            Player player = (Player) (Object) this;
            // The length comes from PearlActionCooldown.ticks(). A refused attempt returns false,
            // so it never restarts the timer.
            player.getCooldowns().addCooldown(Items.ELYTRA.getDefaultInstance(), PearlActionCooldown.ticks());
        }
    }
}
