/*
 * Extends recipe-book container screens so screen-level code can reach the catalogue and feed it
 * items from the inventory. The book's panel is exposed only while the book is visible. A click
 * with button 3 on a filled slot selects that slot's item in an active catalogue. Clicks on the
 * panel are kept from counting as outside the screen.
 */
package dev.braritec.rpg.client.recipecatalog.mixin;

import dev.braritec.rpg.client.recipecatalog.CatalogBookAccess;
import dev.braritec.rpg.client.recipecatalog.CatalogPanel;
import dev.braritec.rpg.client.recipecatalog.CatalogScreenAccess;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AbstractRecipeBookScreen;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractRecipeBookScreen.class)
abstract class CatalogScreenMixin extends AbstractContainerScreen<RecipeBookMenu>
        implements CatalogScreenAccess {
    @Shadow @Final private RecipeBookComponent<?> recipeBookComponent;

    /**
     * Exists only to satisfy the superclass constructor at compile time.
     */
    private CatalogScreenMixin(
            RecipeBookMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override public CatalogPanel forest$visibleCatalogue() {
        return recipeBookComponent.isVisible()
                ? ((CatalogBookAccess) recipeBookComponent).forest$catalogue() : null;
    }

    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void inspect(MouseButtonEvent event, boolean doubleClick,
                         CallbackInfoReturnable<Boolean> callback) {
        // Only button 3 is handled, and only while the book is shown; other clicks pass to the
        // screen untouched.
        if (event.button() != 3 || !recipeBookComponent.isVisible()) return;
        CatalogPanel panel = ((CatalogBookAccess) recipeBookComponent).forest$catalogue();
        if (!panel.active()) return;
        // Clicks on the panel itself are left to the book's own click hook.
        if (panel.contains(event.x(), event.y())) return;
        // Picks the first active, non-empty slot whose 16x16 area contains the cursor, selects its
        // item and consumes the click; with no such slot, the click proceeds normally.
        for (Slot slot : menu.slots)
            if (slot.isActive() && slot.hasItem()
                    && isHovering(slot.x, slot.y, 16, 16, event.x(), event.y())) {
                panel.select(slot.getItem(), true);
                callback.setReturnValue(true);
                return;
            }
    }

    /**
     * Applies the book's rule to the screen's own outside test, which has a different signature.
     */
    @Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
    private void interior(double mouseX, double mouseY, int imageLeft, int imageTop,
                          CallbackInfoReturnable<Boolean> callback) {
        if (recipeBookComponent.isVisible()
                && ((CatalogBookAccess) recipeBookComponent).forest$catalogue().contains(mouseX, mouseY))
            callback.setReturnValue(false);
    }
}
