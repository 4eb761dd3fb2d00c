/*
 * Recipe book screens handle clicks, keys and outside-click checks in their own methods, so the
 * panel's calls are hooked into those methods at the head. A click or key the panel consumes
 * returns true, and a point inside the panel is not counted as outside.
 */
package dev.braritec.rpg.client.inventorysearch.mixin;

import dev.braritec.rpg.client.inventorysearch.ContainerSearchAccess;
import dev.braritec.rpg.client.inventorysearch.ContainerSearchPanel;

import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;

@Mixin(AbstractRecipeBookScreen.class)
abstract class SearchBookBoundsMixin {
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void click(net.minecraft.client.input.MouseButtonEvent event, boolean doubled,
                       org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        // The cast holds because AbstractRecipeBookScreen extends AbstractContainerScreen, which
        // ContainerSearchMixin makes implement ContainerSearchAccess; the panel is null on screens
        // that never installed one.
        ContainerSearchPanel search = ((ContainerSearchAccess) this).forest$containerSearch();
        if (search != null && search.click(event, doubled)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void typing(net.minecraft.client.input.KeyEvent event,
                        org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        ContainerSearchPanel search = ((ContainerSearchAccess) this).forest$containerSearch();
        // A key the field consumes returns here, before the recipe book's own key handling runs.
        if (search != null && search.key(event)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void safe(double mouseX, double mouseY, int left, int top,
                      org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<Boolean> cir) {
        ContainerSearchPanel search = ((ContainerSearchAccess) this).forest$containerSearch();
        if (search != null && search.contains(mouseX, mouseY)) {
            cir.setReturnValue(false);
        }
    }
}
