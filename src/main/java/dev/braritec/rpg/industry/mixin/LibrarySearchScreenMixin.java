/*
 * Reuses the client anvil screen as a free text-entry dialog for atlas naming, atlas notes and
 * library search. The screen's title decides which of these applies. It then forces a zero cost
 * and a named book preview into the output slot after every tick and every edit of the name field.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.library.LibraryService;

import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilScreen.class)
abstract class LibrarySearchScreenMixin {
    @Unique
    private void forest$searchPreview() {
        AnvilScreen screen = (AnvilScreen) (Object) this;
        // Atlas mode covers both the name and the note dialogs. Any title other than these two or
        // the library search returns at once and leaves the anvil untouched.
        boolean atlas = screen.getTitle().equals(AtlasExpedition.text("edit_name"))
                || screen.getTitle().equals(AtlasExpedition.text("edit_note"));
        if (!atlas && !screen.getTitle().equals(LibraryService.text("search"))) {
            return;
        }
        AnvilMenu menu = screen.getMenu();
        // Data slot 0 of the anvil menu holds its level cost, so zeroing it keeps a cost from
        // being shown.
        menu.setData(0, 0);
        ItemStack preview = new ItemStack(Items.BOOK);
        preview.set(DataComponents.CUSTOM_NAME, atlas ? AtlasExpedition.text("save") : LibraryService.text("show_results"));
        // Slot 2 is the anvil output. The book's name tells the player what taking it will do:
        // save for atlas dialogs, show results for search.
        menu.getSlot(2).set(preview);
    }

    /**
     * Reapplying every tick overwrites whatever the server sends into the output slot, so the
     * preview stays put on this client.
     */
    @Inject(method = "containerTick", at = @At("TAIL"))
    private void forest$freeSearch(CallbackInfo callback) {
        forest$searchPreview();
    }

    @Inject(method = "onNameChanged", at = @At("TAIL"))
    private void forest$freeQuery(String name, CallbackInfo callback) {
        forest$searchPreview();
    }
}
