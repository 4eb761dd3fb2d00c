/*
 * Connects client container screens to BrewingReferencePanels. A click inside a panel region is
 * never reported as outside the container window. When the screen is removed, its panel entry is
 * released.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.ui.BrewingReferencePanels;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
abstract class BrewingReferenceInteractionMixin {
    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void forest$readOnlyRegion(
        double x,
        double y,
        int left,
        int top,
        CallbackInfoReturnable<Boolean> ci
    ) {
        // Only the screen and the cursor position decide the outcome. The left and top arguments
        // are ignored, and vanilla logic runs when the point is outside a panel.
        if (
            BrewingReferencePanels.contains(
                (Screen) (Object) this,
                x,
                y
            )
        ) ci.setReturnValue(false);
    }

    @Inject(method = "removed", at = @At("HEAD"))
    private void forest$release(CallbackInfo ci) {
        // This runs on removal of every container screen, not only brewing screens, so remove must
        // accept screens that have no panels.
        BrewingReferencePanels.remove((Screen) (Object) this);
    }
}
