/*
 * Runs EchoService once per server-player tick, after the vanilla tick body, so it sees the
 * player's state for that tick.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.echo.EchoService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class) abstract class EchoPlayerMixin {
    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$echoTick(CallbackInfo ci) {
        EchoService.tick((ServerPlayer)(Object)this);
    }
}
