/*
 * Turns a lectern screen into a read-only reference view when it was opened with the library
 * reader title. The constructor hook records the title check once. Each `init` run then hides the
 * take-book button and widens the Done button.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.library.LibraryService;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.LecternScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.LecternMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LecternScreen.class)
abstract class LibraryReaderScreenMixin {
    @Unique
    private boolean forest$libraryReference;

    /**
     * The title is only available to the constructor. Storing the result here keeps it for every
     * later `init`, such as a re-layout after a resize.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void forest$rememberTitle(LecternMenu menu, Inventory inventory, Component title, CallbackInfo callback) {
        this.forest$libraryReference = title.equals(LibraryService.text("reader"));
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void forest$referenceOnly(CallbackInfo callback) {
        LecternScreen screen = (LecternScreen) (Object) this;
        if (!this.forest$libraryReference) {
            return;
        }
        // Buttons are found by comparing their message with the vanilla translation keys, so a
        // button with other text is left alone.
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button button)) {
                continue;
            }
            if (button.getMessage().equals(Component.translatable("lectern.take_book"))) {
                button.visible = false;
                button.active = false;
            } else if (button.getMessage().equals(Component.translatable("gui.done"))) {
                // Centres a 200-wide button over the gap left by the hidden one. For example, a
                // screen width of 400 gives x = 400 / 2 - 100 = 100, spanning 100 to 300.
                button.setWidth(200);
                button.setX(screen.width / 2 - 100);
            }
        }
    }
}
