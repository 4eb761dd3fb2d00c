/*
 * Runs ShoreStudy.tick for each server player after the player's own tick completes, so it runs
 * once per player per server tick and sees that tick's state.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.shore.ShoreStudy;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class ShoreObserverMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$shore(CallbackInfo ci) { ShoreStudy.tick((ServerPlayer) (Object) this); }
}
