/*
 * Draws two text rows above the anvil's container panel. The rows are a material-state line and a
 * cost comparison, both read from a menu implementing AnvilMaterialReading. Both rows are drawn in
 * label space, relative to the panel. Their tooltip hit boxes are worked out in screen space from
 * the 176 by 166 panel centred in the screen. The comparison row and its tooltip are skipped
 * unless both costs are positive.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.industry.forging.AnvilMaterialReading;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds two read-only rows above the anvil panel that show the material state
 * and, when both costs are known, the original and final cost with a tooltip.
 */
@Mixin(AnvilScreen.class)
abstract class AnvilStateOverlayMixin extends Screen {
	/**
	 * Needed only because the mixin extends Screen, which gives it access to font, width and
	 * height.
	 */
	protected AnvilStateOverlayMixin(Component title) {
		super(title);
	}

	@Inject(method = "extractLabels", at = @At("TAIL"))
	private void forest$principal(GuiGraphicsExtractor g, int mouseX, int mouseY, CallbackInfo ci) {
		AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
		// Menus without the reading interface get no overlay.
		if (!(menu instanceof AnvilMaterialReading reading)) return;

		MutableComponent state = MaterialStations.text("anvil_state." + reading.forest$anvilState());
		// Labels are drawn relative to the panel's top-left corner, so y -26 sits above the panel,
		// and the text is fitted to 164 pixels.
		g.text(this.font, VanillaPanels.fitted(this.font, state, 164), 6, -26, 0xFFEEE4CE, false);
		// Example: a 400 by 300 screen gives left 112 and top 67, so the first row's hit box is x
		// 118 to 281 and y 39 to 52.
		int left = (this.width - 176) / 2;
		int top = (this.height - 166) / 2;
		if (mouseX >= left + 6 && mouseX < left + 170 && mouseY >= top - 28 && mouseY < top - 14) {
			g.setTooltipForNextFrame(this.font, state, mouseX, mouseY);
		}

		// A zero or negative cost on either side means there is nothing to compare.
		if (reading.forest$originalCost() <= 0 || reading.forest$finalCost() <= 0) return;
		Component comparison = ProcessPresentation.text("anvil_compare",
			reading.forest$originalCost(), reading.forest$finalCost());
		g.text(this.font, VanillaPanels.fitted(this.font, comparison, 164), 6, -12, 0xFFEEE4CE, false);

		// Equal costs with experience under 100 percent use the rounded wording. Otherwise the
		// saving wording gets the difference, so original 10 and final 7 pass 3.
		Component detail = ProcessPresentation.text(
			reading.forest$originalCost() == reading.forest$finalCost()
					&& reading.forest$experiencePercent() < 100
				? "anvil_rounded" : "anvil_saving",
			reading.forest$originalCost() - reading.forest$finalCost()
		);
		left = (this.width - 176) / 2;
		top = (this.height - 166) / 2;
		// The second row's hit box is the 14 pixels directly above the panel edge, just below the
		// first row's box.
		if (mouseX >= left + 6 && mouseX < left + 170 && mouseY >= top - 14 && mouseY < top) {
			g.setTooltipForNextFrame(this.font, comparison.copy().append("\n").append(detail), mouseX, mouseY);
		}
	}
}
