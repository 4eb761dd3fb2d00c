/*
 * Shows a villager's origin introduction as a plain screen over an OriginMenu: a fixed 440 by 340
 * panel centred in the window, three kind choices, the start, begin and complete actions, the
 * document and close buttons, and a text area filled from the names of the menu's four paper slots
 * (resident, objective, mentor, introduction) followed by the progress of the chosen kind. Every
 * click is sent as menu.encoded(action), so the server refuses input built from an older view, and
 * the menu's allows mask decides which buttons are enabled. tick refreshes that state and closes
 * the screen once the player's open container is no longer this menu. The scale lease is fitted
 * in init and released in removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.origin.OriginKind;
import dev.braritec.rpg.industry.origin.OriginMenu;
import dev.braritec.rpg.industry.origin.OriginService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;

public final class OriginScreen extends Screen implements MenuAccess<OriginMenu> {
    private static final int W = 440;
    private static final int H = 340;
    private final OriginMenu menu;
    private final GuiScaleLease scale = new GuiScaleLease();
    /**
     * Keys are action ids 0 to 7; insertion order keeps iteration in layout order.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private int left;
    private int top;

    public OriginScreen(OriginMenu menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public OriginMenu getMenu() { return menu; }

    private static MutableComponent t(String key, Object... args) { return OriginService.text(key, args); }

    /**
     * Clicks are sent only while this menu is still the player's open container, and the id goes
     * through menu.encoded, which tags it with the view's token.
     */
    private void send(int action) {
        if (minecraft.player != null && minecraft.gameMode != null && minecraft.player.containerMenu == menu)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action));
    }

    private void button(int action, Component label, int x, int y, int w) {
        buttons.put(action, addRenderableWidget(Button.builder(label, b -> send(action)).bounds(left + x, top + y, w, 20).build()));
    }

    @Override
    protected void init() {
        // Accepts 456 by 356 or more, the panel plus 8 pixels on each side; width and height are
        // read again because fitting may change the scale.
        scale.fit((w, h) -> w >= W + 16 && h >= H + 16);
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        left = (width - W) / 2;
        top = (height - H) / 2;
        clearWidgets();
        buttons.clear();
        // Three kind choices of 136 spaced 140 apart: x = 12, 152 and 292, the last ending at 428.
        OriginKind[] kinds = OriginKind.values();
        for (int i = 0; i < kinds.length; i++) button(i, kinds[i].title(), 12 + 140 * i, 34, 136);
        // Start (3), begin (4) and complete (5) share one row, and the mask enables at most one.
        for (int i = 0; i < 3; i++) button(3 + i, t("action." + (3 + i)), 12 + 140 * i, 276, 136);
        button(6, t("action.6"), 12, 304, 206);
        button(7, Component.translatable("gui.done"), 224, 304, 204);
        setInitialFocus(buttons.get(7));
        update();
    }

    /**
     * A button is enabled only after a successful refresh and when the mask allows it; the
     * previewed kind gets a bullet, and the close button stays usable even in recovery.
     */
    private void update() {
        boolean loaded = menu.value(0) == 1;
        for (Map.Entry<Integer, Button> e : buttons.entrySet())
            e.getValue().active = (loaded || e.getKey() == 7) && menu.allows(e.getKey());
        OriginKind[] kinds = OriginKind.values();
        int preview = menu.value(1);
        for (int i = 0; i < kinds.length; i++)
            buttons.get(i).setMessage(Component.empty().append(preview == i ? "• " : "").append(kinds[i].title()));
    }

    /**
     * The previewed kind's progress: harvests, distance in blocks or the crafted flag, with the
     * stage and status lines.
     */
    private Component progress() {
        OriginKind[] kinds = OriginKind.values();
        OriginKind kind = kinds[Math.clamp(menu.value(1), 0, kinds.length - 1)];
        MutableComponent out = Component.empty();
        int stage = menu.value(2);
        out.append(t(stage < 0 ? "stage.none" : "stage." + stage));
        out.append("\n").append(switch (kind) {
            case CULTIVATION -> t("progress.cultivation", menu.value(6), menu.value(7));
            case PATH -> t("progress.path", menu.value(9), menu.value(8));
            case CRAFT -> t(menu.value(10) == 1 ? "progress.craft.done" : "progress.craft.pending");
        });
        out.append("\n").append(t("status." + menu.value(12)));
        return out;
    }

    @Override
    public void tick() {
        if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu)
            minecraft.setScreenAndShow(null);
        else update();
    }

    private int lines(GuiGraphicsExtractor g, Component text, int x, int y, int w, int color) {
        for (FormattedCharSequence line : font.split(text, w)) { g.text(font, line, x, y, color, false); y += 10; }
        return y;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float dt) {
        extractTransparentBackground(g);
        VanillaPanels.panel(g, left, top, W, H);
        g.fill(left + 10, top + 62, left + W - 10, top + 270, 0xFFE8DDB5);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.text(font, title, left + 14, top + 12, 0xFF303030, false);
        // A value 0 of 1 draws the slot names and progress, 2 shows the recovery text, and
        // anything else the loading text.
        if (menu.value(0) != 1) {
            lines(g, t(menu.value(0) == 2 ? "recovery" : "loading"), left + 16, top + 70, W - 32, 0xFF505050);
        } else {
            int y = top + 70;
            for (int i = 0; i < 4; i++)
                y = lines(g, menu.getSlot(i).getItem().getHoverName(), left + 16, y, W - 32, i == 1 ? 0xFF303030 : 0xFF505050) + 3;
            lines(g, progress(), left + 16, y + 3, W - 32, 0xFF205522);
        }
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public Component getNarrationMessage() {
        MutableComponent out = Component.empty().append(title);
        if (menu.value(0) != 1) return out.append(". ").append(t(menu.value(0) == 2 ? "recovery" : "loading"));
        for (int i = 0; i < 4; i++) out.append(". ").append(menu.getSlot(i).getItem().getHoverName());
        return out.append(". ").append(progress());
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * The container is closed only if it is still this menu, so a menu that has already been
     * replaced is left alone.
     */
    @Override
    public void onClose() {
        if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer();
        super.onClose();
    }

    @Override
    public void removed() { scale.release(); super.removed(); }
}
