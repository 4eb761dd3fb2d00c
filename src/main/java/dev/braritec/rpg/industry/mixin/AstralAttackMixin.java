/*
 * Cancels Player.attack at its head whenever AstralRuntime reports an active projection.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.spirit.AstralRuntime;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** A player in an astral projection cannot attack. */
@Mixin(Player.class)
abstract class AstralAttackMixin {
    /**
     * Because this is injected at HEAD, cancelling skips all of the vanilla attack handling, not
     * only its damage.
     */
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void forest$noRemoteWeapon(Entity victim, CallbackInfo ci) {
        if (AstralRuntime.active((Player) (Object) this)) ci.cancel();
    }
}
