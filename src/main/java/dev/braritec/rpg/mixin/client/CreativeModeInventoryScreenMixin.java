/*
 * Stops the creative inventory from treating a click on the RPG inventory panel as a click outside
 * the window. At the head of hasClickedOutside it asks RpgInventoryPanel whether the point lies
 * inside the panel for this screen, and if it does, the method returns false without running its
 * own check.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.panel.RpgInventoryPanel;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(CreativeModeInventoryScreen.class)
abstract class CreativeModeInventoryScreenMixin {
	@Shadow private boolean hasClickedOutside;

	@Inject(method = "hasClickedOutside", at = @At("HEAD"), cancellable = true)
	private void braritecRpg$includeRpgPanel(double mouseX, double mouseY, int containerLeft, int containerTop, CallbackInfoReturnable<Boolean> callback) {
		if (RpgInventoryPanel.isPointInsidePanel((Screen) (Object) this, mouseX, mouseY)) {
			// The stored flag is cleared as well, so it agrees with the cancelled return value.
			hasClickedOutside = false;
			callback.setReturnValue(false);
		}
	}
}
