/*
 * Ties BestiaryProjection's shared static state to the server lifecycle. That state is cleared
 * when shutdown begins and expired every 100 ticks.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.representation.BestiaryProjection;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class)
abstract class BestiaryProjectionServerMixin {
    /**
     * HEAD runs the clear before the rest of shutdown.
     */
    @Inject(method = "stopServer", at = @At("HEAD"))
    private void forest$clearCreatureTransport(CallbackInfo ci) {
        BestiaryProjection.clear();
    }

    @Inject(method = "tickChildren", at = @At("TAIL"))
    private void forest$expireCreatureTransport(CallbackInfo ci) {
        // Ticks 100, 200, 300 and so on trigger expire, at the end of that tick's child work.
        if (((MinecraftServer) (Object) this).getTickCount() % 100 == 0) {
            BestiaryProjection.expire();
        }
    }
}
