/*
 * Lets the controller hold down any KeyMapping by making isDown report true while ControllerClient
 * says it is held.
 */
package dev.braritec.rpg.client.controller.mixin;

import dev.braritec.rpg.client.controller.ControllerClient;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// A binding held on the controller also reports itself as down when queried directly.
@Mixin(KeyMapping.class)
abstract class ControllerKeyMixin {
    @Inject(method = "isDown", at = @At("RETURN"), cancellable = true)
    private void forest$held(CallbackInfoReturnable<Boolean> cir) {
        // The override can only turn a false into true. A key held on the keyboard still reads as
        // down, because the vanilla result is kept otherwise.
        if (ControllerClient.held((KeyMapping) (Object) this)) cir.setReturnValue(true);
    }
}
