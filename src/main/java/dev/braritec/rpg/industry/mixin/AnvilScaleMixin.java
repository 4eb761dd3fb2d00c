/*
 * Temporarily changes the GUI scale while an anvil screen is open and returns it when any
 * item-combiner screen is removed. Each screen instance owns its own lease, so every fit is paired
 * with a release of the same object.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.blaze3d.platform.Window;

import dev.braritec.rpg.client.ui.GuiScaleLease;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.client.gui.screens.inventory.ItemCombinerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Picks a GUI scale that leaves room for the anvil screen before it lays out,
 * and gives the scale back when the screen is removed.
 */
@Mixin(ItemCombinerScreen.class)
abstract class AnvilScaleMixin {
	/**
	 * Holds the scale chosen for this screen until removed releases it.
	 */
	@Unique
	private final GuiScaleLease forest$anvilScale = new GuiScaleLease();

	@Inject(method = "init", at = @At("HEAD"))
	private void forest$room(CallbackInfo ci) {
		if ((Object) this instanceof AnvilScreen screen) {
			// The predicate accepts a scaled window at least 244 wide and 228 tall.
			this.forest$anvilScale.fit((width, height) -> width >= 244 && height >= 228);
			Window window = Minecraft.getInstance().getWindow();
			// Copying the window's new scaled size into the screen lets the layout in init use the
			// size at the chosen scale instead of the size the screen was opened with.
			screen.width = window.getGuiScaledWidth();
			screen.height = window.getGuiScaledHeight();
		}
	}

	/**
	 * Runs for every item-combiner screen, not only anvils.
	 */
	@Inject(method = "removed", at = @At("TAIL"))
	private void forest$restore(CallbackInfo ci) {
		this.forest$anvilScale.release();
	}
}
