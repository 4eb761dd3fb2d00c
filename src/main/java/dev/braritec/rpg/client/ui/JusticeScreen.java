/*
 * A client screen for a JusticeMenu. It lays out action buttons keyed by action id and sends each
 * click as menu.encoded(action). Every tick it closes itself if the player is gone, dead or using
 * another container. Otherwise it refreshes each button's enabled state from menu.allows, the
 * tooltips on actions 2 to 5 from menu.reason, and the visibility of actions 6 and 7 from value 4.
 * Value 0 decides whether the body lists the six slot item names (1), shows recovery text (2) or
 * shows loading text.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.settlement.justice.JusticeMenu;
import dev.braritec.rpg.settlement.justice.JusticeService;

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

public final class JusticeScreen extends Screen implements MenuAccess<JusticeMenu> {
	private static final int W = 440; private static final int H = 340;
	private final JusticeMenu menu;
	private final GuiScaleLease scale = new GuiScaleLease();
	/**
	 * Keys are action ids. Each id also forms the label key "action.N". Insertion order keeps
	 * iteration in layout order.
	 */
	private final Map<Integer, Button> buttons = new LinkedHashMap<>();
	private int left; private int top;
	public JusticeScreen(JusticeMenu menu, Inventory inventory, Component title) { super(title); this.menu = menu; }
	@Override public JusticeMenu getMenu() { return menu; }
	/**
	 * The server receives the menu's encoding of the action, not the raw id.
	 */
	private void send(int action) { if (minecraft.player != null && minecraft.gameMode != null && minecraft.player.containerMenu == menu) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action)); }
	private void button(int action, int x, int y, int w) { buttons.put(action, addRenderableWidget(Button.builder(JusticeService.text("action." + action), b -> send(action)).bounds(left + x, top + y, w, 20).build())); }
	@Override protected void init() {
		scale.fit((w, h) -> w >= W + 16 && h >= H + 16);
		width = minecraft.getWindow().getGuiScaledWidth();
		height = minecraft.getWindow().getGuiScaledHeight();
		left = (width - W) / 2;
		top = (height - H) / 2;
		// Widgets and the map are cleared first, so a re-init such as a resize does not duplicate
		// buttons.
		clearWidgets();
		buttons.clear();
		button(0, 12, 34, 104);
		button(1, 122, 34, 104);
		button(9, 232, 34, 196);
		// Four 101-wide buttons are spaced 105 apart, at x = 12, 117, 222 and 327. The last one
		// ends at 428, which is W - 12.
		for (int n = 0; n < 4; n++) button(2 + n, 12 + n * 105, 250, 101);
		button(6, 12, 276, 206);
		button(7, 224, 276, 204);
		button(8, 12, 310, 416);
		// update uses get(6), get(7) and get(8) directly, so these ids must always be registered
		// here.
		setInitialFocus(buttons.get(8));
		update();
	}
	private void update() {
		for (Map.Entry<Integer, Button> entry : buttons.entrySet()) { entry.getValue().active = menu.allows(entry.getKey()); if (entry.getKey() >= 2 && entry.getKey() <= 5) entry.getValue().setTooltip(Tooltip.create(menu.reason(entry.getKey()))); }
		// Actions 6 and 7 share one visibility rule: both are shown only while value 4 is
		// positive.
		buttons.get(6).visible = buttons.get(7).visible = menu.value(4) > 0;
	}
	@Override public void tick() { if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) minecraft.setScreenAndShow(null); else update(); }
	@Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float dt) {
		extractTransparentBackground(g); VanillaPanels.panel(g, left, top, W, H);
		g.fill(left + 10, top + 64, left + W - 10, top + 240, 0xFFE8DDB5);
	}
	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		// Values 1 and 2 are shown as a counter at the panel's top right.
		g.text(font, title, left + 14, top + 12, 0xFF303030, false); g.text(font, Component.literal(menu.value(1) + " / " + menu.value(2)), left + W - 70, top + 12, 0xFF505050, false);
		int y = top + 74;
		if (menu.value(0) != 1) {
			for (FormattedCharSequence line : font.split(JusticeService.text(menu.value(0) == 2 ? "recovery" : "loading"), W - 32)) { g.text(font, line, left + 16, y, 0xFF303030, false); y += 11; }
		} else for (int n = 0; n < 6; n++) {
			Component value = menu.getSlot(n).getItem().getHoverName();
			for (FormattedCharSequence line : font.split(value, W - 32)) { g.text(font, line, left + 16, y, n == 0 ? 0xFF303030 : 0xFF505050, false); y += 11; }
			// The first entry is followed by a wider gap (7 pixels rather than 4), which sets it
			// apart from the five below.
			y += n == 0 ? 7 : 4;
		}
		super.extractRenderState(g, mx, my, dt);
	}
	@Override
	public Component getNarrationMessage() { MutableComponent out = Component.empty().append(title); for (int n = 0; n < 6; n++) out.append(". ").append(menu.getSlot(n).getItem().getHoverName()); return out; }
	@Override public boolean isPauseScreen() { return false; }
	@Override public void onClose() { if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer(); super.onClose(); }
	@Override public void removed() { scale.release(); super.removed(); }
}
