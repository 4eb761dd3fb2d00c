/*
 * Makes recipe-book screens treat a click inside the RPG inventory panel as inside the container,
 * by answering false from hasClickedOutside before the vanilla check runs.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.panel.RpgInventoryPanel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractRecipeBookScreen.class)
abstract class AbstractRecipeBookScreenMixin {
    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$includeRpgPanel(
            double mouseX,
            double mouseY,
            int containerLeft,
            int containerTop,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // When the point lies outside the panel the callback is not touched, so the vanilla result
        // stands.
        if (RpgInventoryPanel.isPointInsidePanel((Screen) (Object) this, mouseX, mouseY)) {
            callback.setReturnValue(false);
        }
    }
}
