/*
 * Hooks controller polling into the client's main loop. ControllerClient.frame runs at the start
 * of every runTick, and ControllerClient.close runs before the client's own shutdown steps.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerClient;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class ControllerFrameMixin {
    @Inject(method = "runTick", at = @At("HEAD"))
    private void forest$frame(boolean tick, CallbackInfo ci) {
        ControllerClient.frame();
    }

    @Inject(method = "close", at = @At("HEAD"))
    private void forest$close(CallbackInfo ci) {
        ControllerClient.close();
    }
}
