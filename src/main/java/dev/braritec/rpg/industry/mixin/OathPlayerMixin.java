/*
 * Calls OathService.tick once per server player tick, after the vanilla tick body has run, so it
 * sees the player's state for this tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.oath.OathService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class OathPlayerMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$covenant(CallbackInfo ci) {
        OathService.tick((ServerPlayer) (Object) this);
    }
}
