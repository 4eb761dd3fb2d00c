/*
 * Gives the catalogue panel the first claim on mouse wheel events in any container screen that can
 * expose one.
 */
package dev.braritec.rpg.client.recipecatalog.mixin;

import dev.braritec.rpg.client.recipecatalog.CatalogPanel;
import dev.braritec.rpg.client.recipecatalog.CatalogScreenAccess;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
abstract class CatalogScrollMixin {
    @Inject(method = "mouseScrolled", at = @At("HEAD"), cancellable = true)
    private void scroll(double mouseX, double mouseY, double scrollX, double scrollY,
                        CallbackInfoReturnable<Boolean> callback) {
        // Container screens without a recipe book do not implement CatalogScreenAccess, so they
        // skip this check.
        if (this instanceof CatalogScreenAccess access) {
            CatalogPanel panel = access.forest$visibleCatalogue();
            // A null panel means the book is hidden; only a scroll the panel handles stops the
            // screen's own handling.
            if (panel != null && panel.scroll(mouseX, mouseY, scrollY)) callback.setReturnValue(true);
        }
    }
}
