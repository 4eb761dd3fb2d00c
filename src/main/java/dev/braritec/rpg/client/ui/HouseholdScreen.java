/*
 * Client screen for a household menu with three tabs chosen by synced value 1. It reads integer
 * values and slots from the menu, sends button ids to the server as inventory button clicks
 * encoded by the menu, and on every tick re-derives which buttons are visible and active. Tab 0
 * shows names from slots 0–2 and a ceremony line, tab 1 a ward name and help, and tab 2 the stacks
 * in slots 4 and 5 with descriptions. A stage in value 12 gates some actions and swaps the status
 * line for a review line. init fits the GUI scale and builds the widgets, and the deposit tooltips
 * are rebuilt only when the stack in slot 4 changes.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.household.HouseholdMenu;
import dev.braritec.rpg.industry.household.HouseholdService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class HouseholdScreen extends Screen implements MenuAccess<HouseholdMenu> {
	/**
	 * Panel size; fit asks for 16 extra pixels each way (420x352).
	 */
	private static final int W = 404, H = 336;
	private final HouseholdMenu menu;
	private final GuiScaleLease scale = new GuiScaleLease();
	private final Map<Integer, Button> actions = new LinkedHashMap<>();
	/**
	 * describedHash holds the slot 4 stack hash last used for the deposit tooltips; described says
	 * whether it has been set since the last init.
	 */
	private int left, top, describedHash;
	private boolean described;

	public HouseholdScreen(HouseholdMenu menu, Inventory ignored, Component title) {
		super(title);
		this.menu = menu;
	}

	@Override
	public HouseholdMenu getMenu() {
		return menu;
	}

	private Component t(String key, Object... values) {
		return HouseholdService.text(key, values);
	}

	private boolean ready() {
		return menu.value(0) == 1 && menu.getSlot(0).hasItem();
	}

	private void send(int action) {
		if (!ready() || minecraft.gameMode == null || minecraft.player == null
				|| minecraft.player.containerMenu != menu)
			return;
		minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action));
	}

	/**
	 * Labels come from action.<id> keys; the same id is the map key and the value sent on click.
	 */
	private void button(int action, int x, int y, int w) {
		actions.put(action, addRenderableWidget(Button.builder(t("action." + action), ignored -> send(action))
				.bounds(left + x, top + y, w, 20).build()));
	}

	@Override
	protected void init() {
		scale.fit((w, h) -> w >= 420 && h >= 352);
		width = minecraft.getWindow().getGuiScaledWidth();
		height = minecraft.getWindow().getGuiScaledHeight();
		left = (width - W) / 2;
		top = (height - H) / 2;
		clearWidgets();
		actions.clear();
		// Reset so the first update after init writes the deposit tooltips onto the new buttons.
		described = false;
		for (int action = 0; action < 3; action++)
			button(action, 12 + 128 * action, 38, 124);
		button(3, 332, 66, 26);
		button(4, 364, 66, 26);
		// Several ids share bounds (5 and 11, 6 and 12, 7 and 9, and 10, 24 and 25); update's
		// visibility rules decide which of them appears.
		button(5, 14, 178, 180);
		button(6, 202, 178, 188);
		button(7, 14, 202, 180);
		button(8, 202, 202, 188);
		button(9, 14, 202, 180);
		button(11, 14, 178, 180);
		button(12, 202, 178, 188);
		button(13, 220, 96, 26);
		button(14, 252, 96, 26);
		button(15, 288, 96, 102);
		button(16, 332, 134, 26);
		button(17, 364, 134, 26);
		button(18, 14, 222, 116);
		button(19, 138, 222, 116);
		button(20, 262, 222, 128);
		for (int action : List.of(10, 24, 25))
			button(action, 14, 276, 270);
		button(23, 292, 276, 98);
		button(21, 14, 306, 116);
		Button done = addRenderableWidget(
				Button.builder(Component.translatable("gui.done"), ignored -> onClose()).bounds(left + 292,
						top + 306, 98, 20).build());
		setInitialFocus(done);
		// The first update replaces these deposit tooltips with ones that also describe the
		// offered item.
		for (int action : List.of(15, 24))
			actions.get(action).setTooltip(Tooltip.create(t("deposit_warning")));
		actions.get(25).setTooltip(Tooltip.create(t("release_warning")));
		actions.get(10).setTooltip(Tooltip.create(t("separation_warning")));
		update();
	}

	private void update() {
		int tab = menu.value(1);
		int stage = menu.value(12);
		ItemStack ward = menu.getSlot(4).getItem();
		// Hashing the count along with item and components means a change in count alone also
		// rebuilds the tooltip.
		int wardHash = Objects.hash(ward.getCount(), ItemStack.hashItemAndComponents(ward));
		// Rebuild the deposit tooltips only when the offered stack changes.
		if (!described || describedHash != wardHash) {
			described = true;
			describedHash = wardHash;
			Tooltip tip = Tooltip
					.create(Component.empty().append(HouseholdService.itemDescription(ward)).append("\n\n")
							.append(t("deposit_warning")));
			for (int action : List.of(15, 24))
				actions.get(action).setTooltip(tip);
		}
		for (var entry : actions.entrySet()) {
			int action = entry.getKey();
			// Ids 0–2 and 21 always show; each tab adds its own range, e.g. 13–20 only on tab 2.
			boolean visible = action < 3
					|| action == 21
					|| action == 23 && stage > 0
					|| tab == 0 && action >= 3 && action <= 10
					|| tab == 1 && (action == 11 || action == 12)
					|| tab == 2 && (action == 3 || action == 4
							|| action >= 13 && action <= 20
							|| action == 24 || action == 25);
			// 10, 24 and 25 share one spot and need stage 1, 2 and 3 respectively, so at most one
			// of them shows.
			if (action == 10 || action == 24 || action == 25)
				visible = visible && stage == (action == 10 ? 1
						: action == 24 ? 2 : 3);
			if (action == 7)
				visible = visible && menu.value(3) == 1;
			if (action == 8)
				visible = visible && menu.value(3) == 2;
			if (action == 9)
				visible = visible && menu.value(2) == 1;
			entry.getValue().visible = visible;
			// Active state depends only on readiness and menu.allows, not on visibility.
			entry.getValue().active = ready() && menu.allows(action);
		}
	}

	@Override
	public void tick() {
		if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) {
			minecraft.setScreenAndShow(null);
			return;
		}
		update();
	}

	private int lines(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
		for (var line : font.split(text, width)) {
			g.text(font, line, x, y, color, false);
			y += 11;
		}
		return y;
	}

	/**
	 * Positions are panel-relative; the stack draws one pixel inside the slot frame, and the
	 * tooltip appears while the mouse is inside the 18-pixel square.
	 */
	private void item(GuiGraphicsExtractor g, int slot, int x, int y, int mx, int my) {
		ItemStack stack = menu.getSlot(slot).getItem();
		VanillaPanels.slot(g, left + x, top + y);
		g.item(stack, left + x + 1, top + y + 1);
		g.itemDecorations(font, stack, left + x + 1, top + y + 1);
		if (!stack.isEmpty() && mx >= left + x && mx < left + x + 18 && my >= top + y && my < top + y + 18)
			g.setTooltipForNextFrame(font, stack, mx, my);
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
		extractTransparentBackground(g);
		VanillaPanels.panel(g, left, top, W, H);
		g.fill(left + 10, top + 62, left + W - 10, top + H - 36, 0xFFE8DDB5);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		VanillaPanels.fitted(g, font, title, left + 14, top + 13, W - 28, 0xFF303030, mx, my);
		if (!ready()) {
			lines(g, t(menu.value(0) == 2 ? "recovery" : "loading"), left + 16, top + 92,
					W - 32, 0xFF505050);
			super.extractRenderState(g, mx, my, dt);
			return;
		}
		int tab = menu.value(1);
		lines(g, tab == 1
				? t("ward_heading")
				: menu.getSlot(1).getItem().getHoverName(), left + 16, top + 72, W - 96,
				0xFF303030);
		if (tab == 0) {
			lines(g, menu.getSlot(0).getItem().getHoverName(), left + 16, top + 98, W - 32,
					0xFF303030);
			lines(g, menu.getSlot(2).getItem().getHoverName(), left + 16, top + 119, W - 32,
					0xFF505050);
			lines(g, t(menu.value(5) == 1 ? "ceremony_ready" : "ceremony_needed"),
					left + 16, top + 148, W - 32, 0xFF505050);
		} else if (tab == 1) {
			lines(g, menu.getSlot(3).getItem().getHoverName(), left + 16, top + 100,
					W - 32, 0xFF303030);
			lines(g, t("ward_help"), left + 16, top + 127, W - 32, 0xFF505050);
		} else {
			item(g, 4, 16, 96, mx, my);
			g.text(font, t("inventory_slot", menu.value(13)),
					left + 42, top + 99, 0xFF303030, false);
			// Trimmed to 172 pixels so the name ends at x 214, before the buttons at x 220.
			g.text(font, font.plainSubstrByWidth(menu.getSlot(4).hasItem()
					? menu.getSlot(4).getItem().getHoverName().getString()
					: t("no_item").getString(), 172), left + 42, top + 111, 0xFF505050, false);
			item(g, 5, 16, 134, mx, my);
			// Trimmed to 284 pixels so it ends at x 326, before the buttons at x 332.
			g.text(font, font.plainSubstrByWidth(menu.getSlot(5).hasItem()
					? menu.getSlot(5).getItem().getHoverName().getString()
					: t("no_legacy").getString(), 284), left + 42, top + 141, 0xFF303030, false);
			if (menu.getSlot(5).hasItem())
				lines(g, menu.legacyDescription(), left + 16, top + 154, W - 32, 0xFF505050);
		}
		// A nonzero stage swaps the status text for that stage's review text; both receive value
		// 21.
		lines(g, t(menu.value(12) > 0
				? "review." + menu.value(12)
				: "status." + menu.value(7), menu.value(21)),
				left + 16, top + H - 86, W - 32, 0xFF505050);
		super.extractRenderState(g, mx, my, dt);
	}

	@Override
	public Component getNarrationMessage() {
		MutableComponent out = Component.empty().append(title);
		if (!ready())
			return out.append(t("loading"));
		// Narrated slots per tab are 0–2, then 3, then 1 and 6; empty slots are skipped.
		for (int slot : menu.value(1) == 0
				? List.of(0, 1, 2)
				: menu.value(1) == 1 ? List.of(3)
						: List.of(1, 6))
			if (menu.getSlot(slot).hasItem())
				out.append(". ").append(menu.getSlot(slot).getItem().getHoverName());
		if (menu.value(1) == 2) {
			out.append(". ").append(HouseholdService.itemDescription(menu.getSlot(4).getItem()));
			if (menu.getSlot(5).hasItem())
				out.append(". ").append(HouseholdService.itemDescription(menu.getSlot(5).getItem()));
		}
		return out.append(". ").append(t(menu.value(12) > 0
				? "review." + menu.value(12)
				: "status." + menu.value(7),
				menu.value(21)));
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void onClose() {
		// Closes the container only while it is still this menu.
		if (minecraft.player != null && minecraft.player.containerMenu == menu)
			minecraft.player.closeContainer();
		super.onClose();
	}

	@Override
	public void removed() {
		// Restores the GUI scale on every removal, including a close from tick.
		scale.release();
		super.removed();
	}
}
