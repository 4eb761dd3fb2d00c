/*
 * Keeps EcosProjection's state tied to the server's life: it is cleared when the server stops and
 * expired every 100 server ticks, after child levels have ticked.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.representation.EcosProjection;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class) abstract class EcosProjectionServerMixin {
    @Inject(method = "stopServer", at = @At("HEAD"))
    private void forest$clearEcos(CallbackInfo ci) { EcosProjection.clear(); }

    @Inject(method = "tickChildren", at = @At("TAIL"))
    private void forest$expireEcos(CallbackInfo ci) {
        // For example, ticks 100, 200 and 300 run expire, and tick 150 does not.
        if (((MinecraftServer)(Object)this).getTickCount() % 100 == 0)
            EcosProjection.expire();
    }
}
