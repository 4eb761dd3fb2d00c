/*
 * Hooks the server's per-tick child update and its shutdown to drive the naval systems. At the end
 * of each tick's children, NavalForms, ShipSurface and ShipProjection tick once, always in that
 * order. At the very start of server stop, ShipService.stop runs before any of the server's own
 * shutdown steps.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.NavalForms;
import dev.braritec.rpg.industry.naval.ShipProjection;
import dev.braritec.rpg.industry.naval.ShipService;
import dev.braritec.rpg.industry.naval.ShipSurface;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MinecraftServer.class) abstract class ShipServerMixin {
    @Inject(method = "tickChildren", at = @At("TAIL")) private void forest$projectHull(CallbackInfo ci) {
        // The cast through Object is how a mixin reaches the running server instance it is woven
        // into.
        MinecraftServer server = (MinecraftServer) (Object) this; NavalForms.tick(server); ShipSurface.tick(server); ShipProjection.tick(server);
    }
    @Inject(method = "stopServer", at = @At("HEAD")) private void forest$flushShips(CallbackInfo ci) {
        ShipService.stop((MinecraftServer) (Object) this);
    }
}
