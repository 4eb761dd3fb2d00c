/*
 * Shows a treaty menu as a plain screen: a fixed 440 by 340 panel centred in the window, action
 * buttons keyed by integer id, and a text area filled from the names of menu slots 0 to 4. The
 * menu's value, visible and allows methods drive all button state, and tick refreshes that state.
 * The screen closes itself once the player's open container is no longer this menu. The scale
 * lease is fitted in init and released in removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.diplomacy.TreatyMenu;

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

public final class TreatyScreen extends Screen implements MenuAccess<TreatyMenu> {
    private static final int W = 440, H = 340;
    private final TreatyMenu menu; private final GuiScaleLease scale = new GuiScaleLease(); private final Map<Integer, Button> buttons = new LinkedHashMap<>(); private int left, top;
    public TreatyScreen(TreatyMenu menu, Inventory inv, Component title) { super(title); this.menu = menu; }
    @Override public TreatyMenu getMenu() { return menu; }
    private Component t(String k, Object... a) { return DiplomacyService.text(k, a); }
    /**
     * Clicks are sent only while this menu is still the player's open container, and the id goes
     * through menu.encoded first.
     */
    private void send(int id) { if (minecraft.player != null && minecraft.gameMode != null && minecraft.player.containerMenu == menu) minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(id)); }
    private void button(int id, int x, int y, int w) { buttons.put(id, addRenderableWidget(Button.builder(t("action." + id), b -> send(id)).bounds(left + x, top + y, w, 20).build())); }
    @Override protected void init() {
        // The size test accepts 456 by 356 or more, which is the panel plus 8 pixels on each side.
        // Width and height are read again afterwards so the centring uses the scaled size left
        // after fit.
        scale.fit((w,h) -> w >= W + 16 && h >= H + 16); width = minecraft.getWindow().getGuiScaledWidth(); height = minecraft.getWindow().getGuiScaledHeight(); left = (width - W) / 2; top = (height - H) / 2;
        // Init can run again, so old widgets and map entries are dropped before the buttons are
        // rebuilt.
        clearWidgets(); buttons.clear();
        button(0, 12, 34, 206); button(1, 224, 34, 204);
        for (int i = 0; i < 3; i++) button(4 + i, 12 + 140 * i, 62, 136);
        // Ids 2 and 3 share the same bounds, as do id 7 and the row of 8 to 10, so the menu's
        // visibility decides which of them shows.
        button(2, 12, 90, 416); button(3, 12, 90, 416);
        button(7, 12, 238, 416); for (int i = 0; i < 3; i++) button(8 + i, 12 + 140 * i, 238, 136);
        button(12, 12, 262, 206); button(13, 224, 262, 204);
        button(11, 12, 286, 416); button(14, 12, 310, 206); button(15, 224, 310, 204);
        setInitialFocus(buttons.get(15)); buttons.get(6).setTooltip(Tooltip.create(t("effect.dependence"))); update();
    }
    /**
     * A button is active only when value 0 is non-zero and the menu allows its id. Among ids 4 to
     * 6, the one whose index matches value 2 gets a bullet; for example, 1 marks the middle one.
     */
    private void update() { for (Map.Entry<Integer, Button> e : buttons.entrySet()) { e.getValue().visible = menu.visible(e.getKey()); e.getValue().active = menu.value(0) != 0 && menu.allows(e.getKey()); } buttons.get(2).setMessage(t("next_contact", menu.value(3), menu.value(4))); buttons.get(3).setMessage(t("next_record", menu.value(5), menu.value(6))); for (int i = 0; i < 3; i++) buttons.get(4 + i).setMessage(Component.empty().append(menu.value(2) == i ? "• " : "").append(t("action." + (4 + i)))); }
    @Override public void tick() { if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) minecraft.setScreenAndShow(null); else update(); }
    private int lines(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color) { for (FormattedCharSequence line : font.split(text, w)) { g.text(font, line, x, y, color, false); y += 10; } return y; }
    @Override public void extractBackground(GuiGraphicsExtractor g, int x, int y, float dt) { extractTransparentBackground(g); VanillaPanels.panel(g, left, top, W, H); g.fill(left + 10, top + 116, left + W - 10, top + 234, 0xFFE8DDB5); }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.text(font, title, left + 14, top + 12, 0xFF303030, false);
        // A value 0 of 1 draws the slot names, 2 shows the recovery text, and anything else shows
        // the loading text.
        if (menu.value(0) != 1) { lines(g, t(menu.value(0) == 2 ? "recovery" : "loading"), left + 16, top + 124, W - 32, 0xFF505050); }
        else { int y = top + 124; for (int i = 0; i < 5; i++) y = lines(g, menu.getSlot(i).getItem().getHoverName(), left + 16, y, W - 32, i == 0 || i == 2 || i == 4 ? 0xFF303030 : 0xFF505050) + 2; }
        super.extractRenderState(g, mx, my, dt);
    }
    @Override public Component getNarrationMessage() { MutableComponent out = Component.empty().append(title); if (menu.value(0) != 1) return out.append(t(menu.value(0) == 2 ? "recovery" : "loading")); for (int i = 0; i < 5; i++) out.append(". ").append(menu.getSlot(i).getItem().getHoverName()); return out; }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * The container is closed only if it is still this menu, so a menu that has already been
     * replaced is left alone.
     */
    @Override public void onClose() { if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer(); super.onClose(); }
    @Override public void removed() { scale.release(); super.removed(); }
}
