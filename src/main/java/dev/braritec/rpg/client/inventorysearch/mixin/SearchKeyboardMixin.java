/*
 * Gives any screen that has a container search panel the first claim on key presses, consuming the
 * keys its focused field takes before the screen's own handling runs.
 */
package dev.braritec.rpg.client.inventorysearch.mixin;

import dev.braritec.rpg.client.inventorysearch.ContainerSearchAccess;

import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

@Mixin(Screen.class)
abstract class SearchKeyboardMixin {
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void typing(net.minecraft.client.input.KeyEvent event,
                        org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // Only screens that implement ContainerSearchAccess through the container mixin pass this
        // check; every other screen keeps its normal key handling.
        if (!(this instanceof ContainerSearchAccess access)) {
            return;
        }
        if (access.forest$containerSearch() != null && access.forest$containerSearch().key(event)) {
            cir.setReturnValue(true);
        }
    }
}
