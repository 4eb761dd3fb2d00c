/*
 * Puts a cooldown on lava-bucket use. The HEAD hook refuses use while the cooldown runs. The
 * RETURN hook starts the cooldown after a use that consumed the action. The cooldown length is
 * taken from PearlActionCooldown, so the two always match.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.combat.PearlActionCooldown;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Puts lava-bucket placement on a cooldown as long as the pearl action cooldown. */
@Mixin(BucketItem.class)
abstract class LavaBucketCooldownMixin {
    @Inject(method = "use", at = @At("HEAD"), cancellable = true)
    private void forest$waitForLava(Level level, Player player, InteractionHand hand, CallbackInfoReturnable<InteractionResult> result) {
        // The identity check limits this to the lava bucket item, because every BucketItem shares
        // this method. A refusal here returns at once, so the RETURN hook below does not run and
        // the cooldown is not restarted.
        if (((Object) this) == Items.LAVA_BUCKET && player.getCooldowns().isOnCooldown(Items.LAVA_BUCKET.getDefaultInstance())) {
            result.setReturnValue(InteractionResult.FAIL);
        }
    }

    @Inject(method = "use", at = @At("RETURN"))
    private void forest$cooldownPlacedLava(
        Level level,
        Player player,
        InteractionHand hand,
        CallbackInfoReturnable<InteractionResult> result
    ) {
        // consumesAction is false for FAIL and PASS results. Only a use that actually did
        // something starts the cooldown.
        if (((Object) this) == Items.LAVA_BUCKET && result.getReturnValue().consumesAction()) {
            player.getCooldowns().addCooldown(Items.LAVA_BUCKET.getDefaultInstance(), PearlActionCooldown.ticks());
        }
    }
}
