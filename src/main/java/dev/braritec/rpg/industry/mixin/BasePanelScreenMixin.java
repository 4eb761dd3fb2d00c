/*
 * After any container screen initialises on the client, a ContainerScreen whose title equals
 * BasePanel.TITLE is swapped for a BasePanelScreen built on the same ChestMenu.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.ui.BasePanelScreen;
import dev.braritec.rpg.permissions.BasePanel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Replaces the base panel's chest screen with the dedicated layout. */
@Mixin(AbstractContainerScreen.class)
abstract class BasePanelScreenMixin {
    @Inject(method = "init", at = @At("TAIL"))
    private void forest$base(CallbackInfo ci) {
        if ((Object) this instanceof ContainerScreen screen && screen.getTitle().equals(BasePanel.TITLE)) {
            Minecraft mc = Minecraft.getInstance();
            // The swap is deferred with execute so it happens after init returns rather than
            // during it. The identity check skips the swap if another screen has replaced this one
            // in the meantime.
            mc.execute(() -> {
                if (mc.gui.screen() == screen)
                    mc.setScreenAndShow(new BasePanelScreen(screen.getMenu()));
            });
        }
    }
}
