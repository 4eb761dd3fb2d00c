/*
 * Reports every key press and typed character to ControllerClient.physicalInput. Each call happens
 * at the head of the handler, before vanilla processes the event. Nothing is cancelled, so
 * keyboard input keeps working normally.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerClient;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardHandler.class)
abstract class ControllerKeyboardMixin {
    @Inject(method = "keyPress", at = @At("HEAD"))
    private void forest$physicalKey(long handle, int input, KeyEvent key, CallbackInfo ci) {
        ControllerClient.physicalInput();
    }

    // Typed text counts as physical input just like a pressed key.
    @Inject(method = "charTyped", at = @At("HEAD"))
    private void forest$physicalText(long handle, CharacterEvent key, CallbackInfo ci) {
        ControllerClient.physicalInput();
    }
}
