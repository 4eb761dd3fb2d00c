/*
 * Calls PaleService.tick at the end of each server player tick, after vanilla has updated the
 * player for that tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.pale.PaleService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class PalePlayerMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$paleTick(CallbackInfo ci) {
        PaleService.tick((ServerPlayer) (Object) this);
    }
}
