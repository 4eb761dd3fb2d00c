/*
 * Lowers the window's GUI scale one step at a time until a caller-given size test passes. Release
 * puts the scale back from the player's settings.
 */
package dev.braritec.rpg.client.ui;

import com.mojang.blaze3d.platform.Window;

import java.util.function.BiPredicate;

import net.minecraft.client.Minecraft;

/** Temporarily lowers the GUI scale until a screen fits, and restores the configured scale on release. */
public final class GuiScaleLease {
	/**
	 * -1 means no lease is held; any other value marks that fit lowered the scale since the last
	 * release.
	 */
	private int restore = -1;

	public void fit(BiPredicate<Integer, Integer> fits) {
		Window window = Minecraft.getInstance().getWindow();
		int original = window.getGuiScale();
		int chosen = original;
		// Step down until the scaled window size (rounded up) satisfies the predicate.
		while (chosen > 1
				&& !fits.test((window.getWidth() + chosen - 1) / chosen, (window.getHeight() + chosen - 1) / chosen)) {
			chosen--;
		}
		if (chosen != original) {
			if (restore < 0)
				restore = original;
			window.setGuiScale(chosen);
		}
	}

	public void release() {
		if (restore < 0)
			return;
		Minecraft mc = Minecraft.getInstance();
		Window window = mc.getWindow();
		// Recomputes the scale from the GUI scale option and the unicode setting rather than
		// reading the stored value.
		window.setGuiScale(window.calculateScale(mc.options.guiScale().get(), mc.isEnforceUnicode()));
		restore = -1;
	}
}
