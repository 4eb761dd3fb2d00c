/*
 * Draws a bank panel for a `BankMenu` as a plain screen, using the menu's synced values and the
 * item names in slots 0–5 as its content. Each button is keyed by an action id: the menu decides
 * whether it is visible and whether it is allowed, and a click is sent as `menu.encoded(id)`
 * through the game mode. `tick` refreshes these flags and labels, and closes the screen once the
 * player is gone or has another container open. A `GuiScaleLease` is fitted in `init` and released
 * in `removed`.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.finance.BankMenu;
import dev.braritec.rpg.industry.finance.FinanceService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class BankScreen extends Screen implements MenuAccess<BankMenu> {
	private static final int W = 440, H = 406;
	private final BankMenu menu;
	private final GuiScaleLease scale = new GuiScaleLease();
	/**
	 * Insertion-ordered and keyed by action id. `init` adds each id once, so later lookups such as
	 * `buttons.get(20)` depend on those ids having been added.
	 */
	private final Map<Integer, Button> buttons = new LinkedHashMap<>();
	private int left, top;

	public BankScreen(BankMenu menu, Inventory ignored, Component title) {
		super(title);
		this.menu = menu;
	}

	@Override
	public BankMenu getMenu() { return menu; }

	private Component t(String key, Object... args) {
		return FinanceService.text(key, args);
	}

	private void send(int id) {
		// Clicks are sent only while this menu is still the player's open container, so a late
		// click can't reach a different menu.
		if (minecraft.player != null && minecraft.gameMode != null && minecraft.player.containerMenu == menu) {
			minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(id));
		}
	}

	private void button(int id, int x, int y, int width) {
		buttons.put(id, addRenderableWidget(Button.builder(t("action." + id), b -> send(id))
			.bounds(left + x, top + y, width, 20).build()));
	}

	@Override
	protected void init() {
		// The scaled window size is read after `fit`, so `left` and `top` centre the 440×406 panel
		// at the scale that `fit` chose.
		scale.fit((w, h) -> w >= W + 16 && h >= H + 16);
		width = minecraft.getWindow().getGuiScaledWidth();
		height = minecraft.getWindow().getGuiScaledHeight();
		left = (width - W) / 2;
		top = (height - H) / 2;
		clearWidgets();
		buttons.clear();
		// Buttons sharing a position are told apart by the menu's visibility flags.
		for (int i = 0; i < 3; i++) button(i, 12 + 140 * i, 34, 136);
		button(3, 12, 62, 206); button(4, 224, 62, 204); button(21, 224, 62, 204);
		for (int i = 0; i < 3; i++) {
			button(11 + i, 12 + 140 * i, 266, 136);
			button(5 + i, 12 + 140 * i, 292, 136); button(8 + i, 12 + 140 * i, 292, 136);
			button(16 + i, 12 + 140 * i, 344, 136);
		}
		button(14, 12, 318, 206); button(15, 224, 318, 204);
		button(19, 12, 374, 206); button(20, 224, 374, 204);
		addRenderableWidget(Button.builder(t("details"), b -> details())
			.tooltip(Tooltip.create(t("details_help")))
			.bounds(left + W - 112, top + 8, 100, 20).build());
		// Assumes ids 20, 7 and 11 were created above; a missing id would make `get` return null
		// here.
		setInitialFocus(buttons.get(20));
		buttons.get(7).setTooltip(Tooltip.create(t("surrender_warning")));
		buttons.get(11).setTooltip(Tooltip.create(t("help.reserve")));
		update();
	}

	private void details() {
		MutableComponent body = Component.empty();
		for (int i = 1; i < 6; i++) body.append(menu.getSlot(i).getItem().getHoverName()).append("\n\n");
		minecraft.setScreenAndShow(new ContextDetailsScreen(this, t("details"), body, true));
	}

	private void update() {
		for (Map.Entry<Integer, Button> entry : buttons.entrySet()) {
			entry.getValue().visible = menu.visible(entry.getKey());
			// All buttons are disabled while value 0 is zero, whatever `allows` returns.
			entry.getValue().active = menu.value(0) != 0 && menu.allows(entry.getKey());
		}
		// The labels of buttons 3 and 4 are rebuilt on every update from synced values 2, 3 and 4.
		buttons.get(3).setMessage(t("next", menu.value(2), menu.value(3)));
		buttons.get(4).setMessage(t("amount", menu.value(4)));
	}

	@Override
	public void tick() {
		// Closing is done by setting the screen to null, not through `onClose`.
		if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) minecraft.setScreenAndShow(null);
		else update();
	}

	/**
	 * Returns the y just below the last wrapped line, 11 pixels per line, so callers can stack
	 * text sections.
	 */
	private int lines(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
		for (FormattedCharSequence line : font.split(text, width)) {
			g.text(font, line, x, y, color, false);
			y += 11;
		}
		return y;
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		extractTransparentBackground(g);
		VanillaPanels.panel(g, left, top, W, H);
		g.fill(left + 10, top + 88, left + W - 10, top + 260, 0xffe8ddb5);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
		int content = W - 32;
		VanillaPanels.fitted(g, font, title, left + 14, top + 12, 304, 0xff303030, mouseX, mouseY);
		// Only when value 0 is 1 are the slot contents shown; 2 shows the recovery text, and any
		// other value shows the loading text.
		if (menu.value(0) != 1) {
			lines(g, t(menu.value(0) == 2 ? "recovery" : "loading"), left + 16, top + 96, content, 0xff505050);
		} else {
			VanillaPanels.fitted(g, font, menu.getSlot(1).getItem().getHoverName(), left + 16, top + 96, content, 0xff303030, mouseX, mouseY);
			VanillaPanels.fitted(g, font, menu.getSlot(2).getItem().getHoverName(), left + 16, top + 112, content, 0xff505050, mouseX, mouseY);
			int y = top + 132;
			ItemStack stack = menu.getSlot(0).getItem();
			VanillaPanels.slot(g, left + 16, y);
			g.item(stack, left + 17, y + 1);
			g.itemDecorations(font, stack, left + 17, y + 1);
			// The tooltip shows only for a non-empty stack while the mouse is inside the 18×18
			// frame drawn at (left+16, y).
			if (!stack.isEmpty() && mouseX >= left + 16 && mouseX < left + 34 && mouseY >= y && mouseY < y + 18) g.setTooltipForNextFrame(font, stack, mouseX, mouseY);
			y = lines(g, menu.getSlot(3).getItem().getHoverName(), left + 42, y, content - 26, 0xff303030) + 8;
			// Each section starts under the text before it, but no higher than its fixed anchor
			// (top+170, then top+220), so short text keeps a steady layout and long text pushes
			// later sections down.
			y = lines(g, menu.getSlot(4).getItem().getHoverName(), left + 16, Math.max(y, top + 170), content, 0xff505050) + 6;
			lines(g, menu.getSlot(5).getItem().getHoverName(), left + 16, Math.max(y, top + 220), content, 0xff303030);
		}
		// The widgets are drawn after the text, so buttons appear on top of it.
		super.extractRenderState(g, mouseX, mouseY, delta);
	}

	@Override
	public Component getNarrationMessage() {
		MutableComponent out = Component.empty().append(title);
		if (menu.value(0) != 1) return out.append(t(menu.value(0) == 2 ? "recovery" : "loading"));
		for (int i = 1; i < 6; i++) out.append(". ").append(menu.getSlot(i).getItem().getHoverName());
		return out;
	}

	@Override
	public boolean isPauseScreen() { return false; }

	@Override
	public void onClose() {
		// Closes the container only if it is still this menu, then leaves the screen through
		// `super.onClose`.
		if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer();
		super.onClose();
	}

	@Override
	public void removed() {
		scale.release();
		super.removed();
	}
}
