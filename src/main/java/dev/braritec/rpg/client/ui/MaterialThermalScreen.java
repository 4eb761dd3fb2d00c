/*
 * A container screen for MaterialThermalMenu on a 380x330 panel. It moves the input, fuel, output
 * and player inventory slots into a custom layout through the StorageSlotPosition mixin. It draws
 * the station state, recipe, progress bar, time and rates from menu.presentationReading. A details
 * button opens a ContextDetailsScreen fed by the same readings, and a done button closes the
 * screen. The GUI scale lease is fitted in init and released in removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.client.mixin.storage.StorageScreenSize;
import dev.braritec.rpg.client.storage.StorageSlotPosition;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.forging.MaterialThermalMenu;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class MaterialThermalScreen extends AbstractContainerScreen<MaterialThermalMenu> {
	private final GuiScaleLease scale = new GuiScaleLease();
	public MaterialThermalScreen(MaterialThermalMenu menu, Inventory inv, Component title) { super(menu, inv, title, 380, 330); }
	/**
	 * These are public anchor coordinates 166 pixels in from the panel's right edge, level with
	 * the inventory label row at y 185.
	 */
	public int searchX() { return leftPos + imageWidth - 166; }
	public int searchY() { return topPos + 185; }
	/**
	 * Every slot must implement StorageSlotPosition, or the cast fails. Coordinates are relative
	 * to the panel.
	 */
	private void slot(int id, int x, int y) { StorageSlotPosition p = (StorageSlotPosition) menu.getSlot(id); p.forest$setX(x); p.forest$setY(y); }
	@Override protected void init() {
		// The window must hold the 380x330 panel plus a margin of 30 across and 26 down.
		scale.fit((w, h) -> w >= 410 && h >= 356);
		width = minecraft.getWindow().getGuiScaledWidth(); height = minecraft.getWindow().getGuiScaledHeight();
		((StorageScreenSize) (Object) this).forest$setImageWidth(380);
		((StorageScreenSize) (Object) this).forest$setImageHeight(330);
		// The image size has to be set before super.init, which centres leftPos and topPos from
		// it.
		super.init();
		// Slots 0, 1 and 2 sit beside the input, fuel and output labels drawn in
		// extractRenderState.
		slot(0, 78, 85); slot(1, 78, 118); slot(2, 248, 100);
		// (380 - 162) / 2 = 109 centres nine 18-pixel columns, and the inventory label uses the
		// same x.
		int x = (imageWidth - 162) / 2; inventoryLabelX = x; inventoryLabelY = 185;
		// Slot ids 3 to 29 fill rows at 198, 216 and 234. Ids 30 to 38 form the hotbar at 256,
		// leaving a 4-pixel gap below the last row.
		for (int index = 0; index < 36; index++) slot(index + 3, x + index % 9 * 18, 198 + (index < 27 ? index / 9 * 18 : 58));
		// The details screen gets this screen as its parent and a method reference to
		// presentationReading. Its readings are taken from the menu rather than copied now.
		addRenderableWidget(Button.builder(MaterialStations.text("details"), b -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, MaterialStations.text("details"), ProcessPresentation.thermalDetails(menu::presentationReading), true))).bounds(leftPos + 12, topPos + 300, 172, 20).build());
		addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(leftPos + 196, topPos + 300, 172, 20).build());
	}
	@Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
		super.extractBackground(g, mx, my, dt); VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
		// Each slot frame is drawn 1 pixel up and left of the slot's item position.
		for (Slot s : menu.slots) VanillaPanels.slot(g, leftPos + s.x - 1, topPos + s.y - 1);
	}
	@Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
		VanillaPanels.fitted(g, font, title, 12, 12, imageWidth - 24, 0xFF303030, mx - leftPos, my - topPos); g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
	}
	private void line(GuiGraphicsExtractor g, Component text, int y, int mx, int my) { VanillaPanels.fitted(g, font, text, leftPos + 14, topPos + y, imageWidth - 28, 0xFF303030, mx, my); }
	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		super.extractRenderState(g, mx, my, dt);
		// Reading 1 is the state. States above 2, except 5 and 6, draw dark; all others draw red.
		// State 0 stops after the state text.
		int observedState = menu.presentationReading(1);
		int stateY = topPos + 34; for (FormattedCharSequence stateLine : font.split(MaterialStations.text("state." + observedState), imageWidth - 28)) { g.text(font, stateLine, leftPos + 14, stateY, observedState > 2 && observedState != 5 && observedState != 6 ? 0xFF303030 : 0xFF8A2020, false); stateY += 9; }
		if (observedState == 0) return;
		ItemStack input = menu.getSlot(0).getItem();
		// Reading 8 is a raw item id. When it is 0 or the input is empty, the family text is shown
		// instead of the recipe.
		Item result = BuiltInRegistries.ITEM.byId(menu.presentationReading(8));
		VanillaPanels.fitted(g, font, !input.isEmpty() && menu.presentationReading(8) != 0 ? MaterialStations.text("recipe", input.getHoverName(), menu.presentationReading(9), result.getDefaultInstance().getHoverName()) : MaterialStations.text("family." + menu.family.id), leftPos + 14, topPos + 57, imageWidth - 28, 0xFF303030, mx, my);
		g.text(font, MaterialStations.text("input"), leftPos + 60, topPos + 72, 0xFF303030, false); g.text(font, MaterialStations.text("fuel"), leftPos + 60, topPos + 106, 0xFF303030, false);
		g.text(font, Component.literal("→"), leftPos + 171, topPos + 103, 0xFF303030, false); g.text(font, MaterialStations.text("output"), leftPos + 280, topPos + 103, 0xFF303030, false);
		// The green outline runs from 246,98 to 266,118, framing the output slot at 248,100.
		if (observedState > 2 && !menu.getSlot(2).getItem().isEmpty()) {
			g.fill(leftPos + 246, topPos + 98, leftPos + 267, topPos + 99, 0xFF205522); g.fill(leftPos + 246, topPos + 118, leftPos + 267, topPos + 119, 0xFF205522); g.fill(leftPos + 246, topPos + 98, leftPos + 247, topPos + 119, 0xFF205522); g.fill(leftPos + 266, topPos + 98, leftPos + 267, topPos + 119, 0xFF205522);
			g.text(font, Component.translatable("rhythm.braritec_rpg.output.collect"), leftPos + 278, topPos + 119, 0xFF205522, false);
		}
		// total is at least 1, which keeps the division safe. For example, progress 50 of 200
		// fills 50 * 132 / 200 = 33 of the bar's 132 pixels.
		int total = Math.max(1, menu.presentationReading(3)); int progress = Math.clamp(menu.presentationReading(2), 0, total);
		g.fill(leftPos + 106, topPos + 126, leftPos + 238, topPos + 132, 0xFF555555); g.fill(leftPos + 106, topPos + 126, leftPos + 106 + progress * 132 / total, topPos + 132, 0xFF9C713F);
		// Readings 6 and 7 are stored in hundredths, so 150 shows as 1.5.
		line(g, ProcessPresentation.thermalTime(menu::presentationReading), 150, mx, my); line(g, MaterialStations.text("rates", menu.presentationReading(6) / 100.0D, menu.presentationReading(7) / 100.0D), 168, mx, my);
	}
	@Override public void removed() { scale.release(); super.removed(); }
}
