/*
 * Shows a faction menu in one of two modes picked by menu value 0: a council view and a service
 * view. All action buttons live in one map keyed by the action id, and that id is sent to the open
 * container unchanged when clicked. update runs from init and every tick. It shows id 99 always,
 * ids 10 and above only in council mode, and ids below 10 otherwise. It disables everything until
 * value 15 reads 1. Rendering and narration read the same menu values, so they present the same
 * text in the same order.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.cargo.CargoService;
import dev.braritec.rpg.settlement.diplomacy.DiplomacyService;
import dev.braritec.rpg.settlement.faction.FactionMenu;
import dev.braritec.rpg.settlement.faction.FactionService;
import dev.braritec.rpg.settlement.faction.NpcFaction;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Faction service and council menu; every action is sent to the open container as a button click. */
public final class FactionScreen extends Screen implements MenuAccess<FactionMenu> {
    private static final int W = 370;
    private static final int H = 304;
    private final FactionMenu menu;
    private final GuiScaleLease scale = new GuiScaleLease();
    private final Map<Integer, Button> controls = new LinkedHashMap<>();
    private int left;
    private int top;
    /**
     * Cached by update and read by rendering and narration; it stays false until update first
     * runs.
     */
    private boolean council;

    public FactionScreen(FactionMenu menu, Inventory inv, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public FactionMenu getMenu() {
        return menu;
    }

    private static Component t(String key, Object... args) {
        return FactionService.text(key, args);
    }

    /**
     * The action id is sent as is, and only while the player's open container is still this menu.
     */
    private void send(int action) {
        if (minecraft.gameMode != null && minecraft.player != null
                && minecraft.player.containerMenu == menu)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, action);
    }

    /**
     * Registering in controls is what lets update find the button by id to toggle it.
     */
    private void button(int id, Component label, int x, int y, int w) {
        controls.put(id, addRenderableWidget(
                Button.builder(label, b -> send(id)).bounds(left + x, top + y, w, 20).build()));
    }

    @Override
    protected void init() {
        // The 386 by 320 minimum is the 370 by 304 panel plus 8 px on each side.
        this.scale.fit((w, h) -> w >= 386 && h >= 320);
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        this.left = (width - W) / 2;
        this.top = (height - H) / 2;
        this.controls.clear();
        // This button is not stored in controls, so update never hides or disables it. It stays
        // usable in both modes and while loading. The narration it passes is captured at click
        // time.
        addRenderableWidget(Button.builder(Component.translatable("forging.braritec_rpg.details"),
                        b -> minecraft.setScreenAndShow(new ContextDetailsScreen(this, title,
                                getNarrationMessage(), true)))
                .bounds(left + W - 98, top + 6, 84, 18).build());
        for (var f : NpcFaction.values()) {
            // Faction buttons sit 116 px apart by ordinal; ordinal 2 spans x 244 to 356, inside
            // the 370 px panel.
            button(10 + f.ordinal(), FactionService.name(f), 12 + f.ordinal() * 116, 194, 112);
            controls.get(10 + f.ordinal()).setTooltip(Tooltip.create(t("service." + f.id)));
        }
        // Council buttons reuse spots taken by service buttons (13 with 0, and 16 later with 4).
        // The visibility rule in update shows only one of each overlapping pair per mode.
        button(13, t("council.confirm"), 12, 222, 170);
        button(14, t("council.publish"), 12, 250, 170);
        button(15, t("council.revoke"), 188, 250, 170);
        button(0, t("service.begin"), 12, 222, 170);
        button(1, t("service.banner"), 188, 222, 170);
        button(2, t("guide.next"), 12, 194, 170);
        button(3, t("guide.survey"), 188, 194, 170);
        button(4, CargoService.text("title"), 12, 278, 170);
        button(16, DiplomacyService.text("title"), 12, 278, 170);
        button(99, Component.translatable("gui.cancel"), 188, 278, 170);
        // Cancel is the one control update always leaves visible and active, so it is a dependable
        // initial focus.
        setInitialFocus(controls.get(99));
        update();
    }

    /** Menu values hold 1-based faction ordinals; 0 or out of range means none. */
    private NpcFaction faction(int value) {
        // For example, value 1 maps to values()[0], and a value of 0 or one past the count maps to
        // null.
        return value > 0 && value <= NpcFaction.values().length ? NpcFaction.values()[value - 1] : null;
    }

    private void update() {
        // The get calls below assume the buttons built in init; with no controls registered there
        // is nothing to update.
        if (controls.isEmpty()) return;
        council = menu.value(0) == 1;
        boolean ready = menu.value(15) == 1;
        for (var e : controls.entrySet()) {
            int id = e.getKey();
            Button b = e.getValue();
            b.visible = id == 99 || (council ? id >= 10 : id < 10);
            // Everything starts disabled until value 15 is 1, and the mode-specific checks below
            // can only narrow this further.
            b.active = ready;
        }
        if (council) {
            // Each council action has its own flag (values 4, 5 and 6) that must read exactly 1.
            controls.get(13).active = ready && menu.value(4) == 1;
            controls.get(14).active = ready && menu.value(5) == 1;
            controls.get(15).active = ready && menu.value(6) == 1;
        } else {
            // Value 5 above zero marks work in progress; the same value is the denominator of the
            // progress bar drawn below.
            boolean working = menu.value(5) > 0;
            // Begin additionally needs status value 2 to be 0, the same status that rendering
            // colours green.
            controls.get(0).active = ready && !working && menu.value(2) == 0;
            controls.get(1).active = ready && !working;
            controls.get(4).active = ready && !working;
            // Guide buttons override the service-mode visibility set above and appear only when
            // value 1 resolves to ARCHIVES. Their row at y 194 is free because the faction buttons
            // are hidden in this mode.
            boolean guides = faction(menu.value(1)) == NpcFaction.ARCHIVES;
            Button button = controls.get(2);
            controls.get(3).visible = guides;
            button.visible = guides;
            controls.get(2).active = controls.get(3).active = ready && !working && menu.value(9) > 0;
        }
        controls.get(99).active = true;
    }

    @Override
    public void tick() {
        if (minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.containerMenu != menu)
            minecraft.setScreenAndShow(null);
        else
            update();
    }

    /**
     * Draws the wrapped text at 11 px per line and returns the y just below the last line, so
     * callers chain blocks with a small extra gap.
     */
    private int lines(GuiGraphicsExtractor g, Component s, int x, int y, int w, int color) {
        for (var line : font.split(s, w)) {
            g.text(font, line, x, y, color, false);
            y += 11;
        }
        return y;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        this.extractTransparentBackground(g);
        VanillaPanels.panel(g, left, top, W, H);
        // The text area ends at top+185, above the highest button row at top+194.
        g.fill(left + 10, top + 30, left + W - 10, top + 185, 0xFFE8DDB5);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // The title is fitted into 246 px so it stops short of the details button at left+272.
        VanillaPanels.fitted(g, font, title, left + 12, top + 11, W - 124, 0xFF303030, mx, my);
        // While not ready, only the loading text is drawn, but the widgets are still drawn before
        // the early return.
        if (menu.value(15) != 1) {
            lines(g, t("loading"), left + 18, top + 43, W - 36, 0xFF505050);
            super.extractRenderState(g, mx, my, dt);
            return;
        }
        if (council) {
            int y = lines(g, t("council.current",
                    FactionService.name(faction(menu.value(1)))), left + 18,
                    top + 39, W - 36, 0xFF303030);
            y = lines(g, t("council.policy"), left + 18, y + 6, W - 36, 0xFF505050);
            y = lines(g, t("council.counter",
                    t(menu.value(6) == 1 ? "yes" : "no"),
                    t(menu.value(5) == 1 ? "yes" : "no")), left + 18, y + 7,
                    W - 36, 0xFF303030);
            y = lines(g, t("council.change_wait", menu.value(8)), left + 18,
                    y + 4, W - 36, 0xFF505050);
            // When value 9 is 1, the faction chosen by value 2 is named; otherwise the key is
            // built from value 9, for example council.pending.0.
            lines(g, menu.value(9) == 1
                            ? t("council.selected",
                            FactionService.name(faction(menu.value(2))))
                            : t("council.pending." + menu.value(9)), left + 18,
                    y + 7, W - 36, 0xFF205522);
        } else {
            var f = faction(menu.value(1));
            // In banner mode slot 1 becomes the symbol, and the right-hand slot below is skipped
            // so the same item is not drawn twice.
            boolean banner = menu.value(12) == 1;
            var symbol = menu.getSlot(banner ? 1 : 0).getItem();
            if (!symbol.isEmpty()) {
                VanillaPanels.slot(g, left + 17, top + 42);
                g.item(symbol, left + 18, top + 43);
                // The hover box is the 19 px slot frame at left+17, top+42, while the item itself
                // is drawn 1 px inside it.
                if (mx >= left + 17 && mx < left + 36 && my >= top + 42 && my < top + 61)
                    g.setTooltipForNextFrame(font, symbol, mx, my);
            }
            if (!banner && menu.getSlot(1).hasItem()) {
                VanillaPanels.slot(g, left + W - 35, top + 42);
                g.item(menu.getSlot(1).getItem(), left + W - 34, top + 43);
                if (mx >= left + W - 35 && mx < left + W - 16 && my >= top + 42 && my < top + 61)
                    g.setTooltipForNextFrame(font, menu.getSlot(1).getItem(), mx, my);
            }
            lines(g, FactionService.name(f), left + 46, top + 40, W - 90, 0xFF303030);
            int y = lines(g, t(banner ? "service.banner_work" : "service." + (f == null ? "none" : f.id)),
                    left + 18, top + 68, W - 36, 0xFF303030);
            y = lines(g,
                    t("service.price", menu.value(3),
                            menu.value(6),
                            menu.value(7)), left + 18, y + 5,
                    W - 36, 0xFF505050);
            y = lines(g, t("status." + menu.value(2)), left + 18, y + 5,
                    W - 36, menu.value(2) == 0
                            || menu.value(2) == 10 ? 0xFF205522 : 0xFF8A2020);
            if (menu.value(5) > 0) {
                // For example, with 334 px of width, value 4 = 3 and value 5 = 4, the bar fills
                // 334 * 3 / 4 = 250 px. The min stops a value 4 larger than value 5 from
                // overrunning the track.
                int end = (W - 36) * Math.min(menu.value(4),
                        menu.value(5)) / Math.max(1, menu.value(5));
                g.fill(left + 18, top + 174, left + W - 18, top + 179, 0xFF555555);
                g.fill(left + 18, top + 174, left + 18 + end, top + 179, 0xFF205522);
            } else if (f == NpcFaction.ARCHIVES) {
                lines(g, menu.value(9) == 0 ? t("guide.none")
                                : t("guide.choice_named", menu.value(10),
                                menu.value(9),
                                menu.getSlot(1).getItem().getHoverName(),
                                t(menu.value(11) == 1 ? "yes" : "no")),
                        left + 18, y + 4, W - 36, 0xFF505050);
            } else if (menu.value(8) > 0) {
                lines(g, t("service.wait", menu.value(8)), left + 18, y + 4,
                        W - 36, 0xFF505050);
            }
            // In service mode nothing occupies the button row at y 250, so this note sits in that
            // empty row.
            lines(g, t("service.no_charge_preview"), left + 12, top + 251, W - 24, 0xFF505050);
        }
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public Component getNarrationMessage() {
        // Appending to a copy leaves the screen title itself unchanged.
        var out = title.copy();
        if (menu.value(15) != 1) return out.append(". ").append(t("loading"));
        if (council) return out.append(". ").append(t("council.current",
                        FactionService.name(faction(menu.value(1))))).append(". ")
                .append(t("council.policy")).append(". ")
                .append(t("council.counter", t(menu.value(6) == 1 ? "yes" : "no"),
                        t(menu.value(5) == 1 ? "yes" : "no"))).append(". ")
                .append(t("council.change_wait", menu.value(8))).append(". ")
                .append(menu.value(9) == 1 ? t("council.selected",
                        FactionService.name(faction(menu.value(2))))
                        : t("council.pending." + menu.value(9)));
        var f = faction(menu.value(1));
        out.append(". ").append(FactionService.name(f)).append(". ")
                .append(t(menu.value(12) == 1 ? "service.banner_work"
                        : "service." + (f == null ? "none" : f.id)))
                .append(". ").append(t("service.price", menu.value(3),
                        menu.value(6), menu.value(7)))
                .append(". ").append(t("status." + menu.value(2)));
        // Unlike rendering, narration has no progress branch, so the guide or wait text is read
        // even while work is in progress.
        if (f == NpcFaction.ARCHIVES) out.append(". ").append(menu.value(9) == 0
                ? t("guide.none") : t("guide.choice_named", menu.value(10),
                menu.value(9), menu.getSlot(1).getItem().getHoverName(),
                t(menu.value(11) == 1 ? "yes" : "no")));
        else if (menu.value(8) > 0)
            out.append(". ").append(t("service.wait", menu.value(8)));
        return out.append(". ").append(t("service.no_charge_preview"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Only the container owned by this screen is closed, never one opened since.
        if (minecraft.player != null && minecraft.player.containerMenu == menu)
            minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() {
        scale.release();
        super.removed();
    }
}
