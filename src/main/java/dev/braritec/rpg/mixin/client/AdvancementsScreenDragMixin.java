/*
 * Takes over right-button drags, but only while the selected tab's root is minecraft:story/root.
 * It scrolls that tab by the drag delta along both axes. All other buttons and tabs fall through
 * to vanilla handling.
 */
package dev.braritec.rpg.mixin.client;

import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementsScreen;
import net.minecraft.client.input.MouseButtonEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets a right-button drag scroll the story tab in both directions.
 */
@Mixin(AdvancementsScreen.class)
abstract class AdvancementsScreenDragMixin {
    @Shadow private AdvancementTab selectedTab;
    @Shadow private boolean isScrolling;

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$dragUnifiedJourney(MouseButtonEvent event, double dragX, double dragY,
            CallbackInfoReturnable<Boolean> callback) {
        // Button 1 is the right mouse button. The scrolling flag is set as well, so the screen
        // treats the drag as an active scroll.
        if (event.button() == 1 && isUnifiedJourney(selectedTab)) {
            isScrolling = true;
            selectedTab.scroll(dragX, dragY);
            // Setting a return value cancels the vanilla mouseDragged and reports the event as
            // handled.
            callback.setReturnValue(true);
        }
    }

    private static boolean isUnifiedJourney(AdvancementTab tab) {
        // The check compares the root advancement's id as a string, and a null tab never matches.
        return tab != null && "minecraft:story/root".equals(tab.getRootAdvancement().id().toString());
    }
}
