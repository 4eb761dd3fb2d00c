/*
 * A client screen for a JewelryMenu that draws a preview entirely from the menu's synced integer
 * values and its single item slot. The Confirm and Cancel buttons send button ids 0 and 1 to the
 * server. Every tick, the screen either closes itself, if the player is gone, dead or no longer
 * has this menu open, or refreshes the Confirm button's state. The GUI scale lease is fitted when
 * the screen initialises and released when it is removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.jewelry.JewelKind;
import dev.braritec.rpg.industry.jewelry.JewelryMenu;
import dev.braritec.rpg.industry.jewelry.JewelryService;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class JewelryScreen extends Screen implements MenuAccess<JewelryMenu> {
	private final JewelryMenu menu;
	/**
	 * The lease is fitted in init and released in removed. The two calls must stay paired.
	 */
	private final GuiScaleLease scale = new GuiScaleLease();
	private Button confirm;
	private Button cancel;
	private int left;
	private int top;
	private static final int W = 330;
	private static final int H = 252;
	public JewelryScreen(JewelryMenu menu, Inventory inventory, Component title) { super(title); this.menu = menu; }
	@Override public JewelryMenu getMenu() { return menu; }
	/**
	 * Clicks are dropped once the player's open container is no longer this menu. This stops a
	 * stale screen from acting on a different container id.
	 */
	private void send(int action) { if (minecraft.gameMode != null && minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action); }
	@Override protected void init() {
		scale.fit((w, h) -> w >= W + 16 && h >= H + 16);
		// The scaled size is read again after fit, because fit may have changed the GUI scale. The
		// width and height passed in could otherwise be stale.
		width = minecraft.getWindow().getGuiScaledWidth(); height = minecraft.getWindow().getGuiScaledHeight();
		// The panel is centred on screen. For example, a scaled width of 480 gives left = (480 -
		// 330) / 2 = 75.
		left = (width - W) / 2; top = (height - H) / 2;
		confirm = addRenderableWidget(Button.builder(JewelryService.text("confirm"), b -> send(0)).bounds(left + 16, top + H - 29, 146, 20).build());
		cancel = addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> send(1)).bounds(left + 168, top + H - 29, 146, 20).build());
		setInitialFocus(cancel);
		update();
	}
	/**
	 * The preview is ready only when value 14 is 1 and slot 0 holds an item. Until then the screen
	 * shows the loading text.
	 */
	private boolean ready() { return menu.value(14) == 1 && menu.getSlot(0).hasItem(); }
	private void update() {
		if (confirm == null) return;
		// When the preview is not ready, status 9 is used. Because 9 is neither 0 nor 4, Confirm
		// stays disabled. Status 4 keeps Confirm enabled but relabels it as closing without
		// change.
		int status = ready() ? menu.value(11) : 9;
		confirm.active = status == 0 || status == 4;
		confirm.setMessage(JewelryService.text(status == 4 ? "close_no_change" : "confirm"));
	}
	@Override public void tick() { if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) minecraft.setScreenAndShow(null); else update(); }
	private int lines(GuiGraphicsExtractor g, Component value, int x, int y, int width, int color) {
		// Each wrapped line advances 11 pixels. The returned y lets callers stack the next block
		// of text below.
		for (FormattedCharSequence line : font.split(value, width)) { g.text(font, line, x, y, color, false); y += 11; }
		return y;
	}
	@Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
		extractTransparentBackground(g);
		VanillaPanels.panel(g, left, top, W, H);
	}
	@Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
		g.text(font, title, left + 14, top + 12, 0xFF303030, false);
		g.fill(left + 10, top + 32, left + W - 10, top + H - 39, 0xFFE8DDB5);
		VanillaPanels.slot(g, left + 23, top + 44);
		if (!ready()) {
			lines(g, JewelryService.text("loading"), left + 16, top + 78, W - 32, 0xFF505050);
			super.extractRenderState(g, mx, my, dt);
			return;
		}
		ItemStack stack = menu.getSlot(0).getItem();
		g.item(stack, left + 24, top + 45);
		g.itemDecorations(font, stack, left + 24, top + 45);
		// The hover box spans 21 pixels, from left + 22 to left + 42, around the slot frame drawn
		// at 23,44.
		if (mx >= left + 22 && mx < left + 43 && my >= top + 43 && my < top + 64)
			g.setTooltipForNextFrame(font, stack, mx, my);
		// Value 0 holds a JewelKind ordinal. HORIZON selects the ring texts and reads values 5 and
		// 8. Any other kind reads values 6 and 9.
		boolean ring = menu.value(0) == JewelKind.HORIZON.ordinal();
		int y = lines(g, stack.getHoverName(), left + 58, top + 40, W - 74, 0xFF303030);
		lines(g, JewelryService.text(ring ? "mode.horizon" : "mode.pilgrim"), left + 58, y + 3, W - 74, 0xFF505050);
		g.text(font, JewelryService.text(ring ? "preview.reach" : "preview.walk", menu.value(4)), left + 16, top + 77, 0xFF303030, false);
		int percent = ring ? menu.value(5) : menu.value(6);
		// The duration scales the regeneration duration by percent / 2000. For example, a duration
		// of 400 with percent 50 shows 10.0.
		g.text(font, JewelryService.text("preview.duration", percent, ArtifactKind.REGENERATION.duration * percent / 2000.0D), left + 16, top + 92, 0xFF303030, false);
		g.text(font, JewelryService.text("preview.radius", menu.value(7), ring ? menu.value(8) : menu.value(9)), left + 16, top + 107, 0xFF303030, false);
		lines(g, JewelryService.text("preview.fuel", menu.value(3)), left + 16, top + 122, W - 32, 0xFF303030);
		g.text(font, JewelryService.text("preview.lapis", menu.value(10), menu.value(1)), left + 16, top + 149, 0xFF303030, false);
		g.text(font, JewelryService.text("preview.cooldown", menu.value(2), 6), left + 16, top + 164, 0xFF505050, false);
		int status = menu.value(11);
		// Only status 2 uses the wait text, filled from value 12. Every other status maps to a key
		// through statusKey.
		Component feedback = status == 2 ? JewelryService.text("wait", menu.value(12)) : JewelryService.text(JewelryService.statusKey(status));
		// Green marks the same statuses (0 and 4) that enable Confirm. All others draw in red.
		lines(g, feedback, left + 16, top + 180, W - 32, status == 0 || status == 4 ? 0xFF205522 : 0xFF8A2020);
		super.extractRenderState(g, mx, my, dt);
	}
	/**
	 * The narration mirrors the visible summary: title, item, lapis, fuel, cooldown and status. It
	 * omits the wait count.
	 */
	@Override public Component getNarrationMessage() {
		MutableComponent out = Component.empty().append(title).append(". ");
		if (!ready()) return out.append(JewelryService.text("loading"));
		return out.append(menu.getSlot(0).getItem().getHoverName()).append(". ")
			.append(JewelryService.text("preview.lapis", menu.value(10), menu.value(1))).append(". ")
			.append(JewelryService.text("preview.fuel", menu.value(3))).append(". ")
			.append(JewelryService.text("preview.cooldown", menu.value(2), 6)).append(". ")
			.append(JewelryService.text(JewelryService.statusKey(menu.value(11))));
	}
	@Override public boolean isPauseScreen() { return false; }
	/**
	 * The container is closed only if it is still the player's open menu, and super.onClose then
	 * runs in every case.
	 */
	@Override public void onClose() { if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer(); super.onClose(); }
	@Override public void removed() { scale.release(); super.removed(); }
}
