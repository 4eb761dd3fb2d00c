/*
 * One mixin targets both item entities and experience orbs. It cancels playerTouch at its head
 * while the touching player has an active projection, so neither the item nor the orb is consumed
 * and both stay in the world.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.AstralRuntime;

import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player in an astral projection picks up no items or experience. */
@Mixin({ItemEntity.class, ExperienceOrb.class})
abstract class AstralPickupMixin {
    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void forest$noRemotePickup(Player p, CallbackInfo ci) {
        if (AstralRuntime.active(p)) ci.cancel();
    }
}
