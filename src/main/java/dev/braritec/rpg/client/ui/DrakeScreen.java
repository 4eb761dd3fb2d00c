/*
 * Shows a six-line text panel and six action buttons for an open DrakeMenu. Each click goes to the
 * server as an inventory button click, carrying the value that menu.encoded returns for the
 * action. Every tick re-reads the menu values to decide which buttons are active and visible. The
 * screen closes itself once the player's open container is no longer this menu. A scale lease is
 * taken in init and released in removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.drake.DrakeMenu;
import dev.braritec.rpg.industry.drake.DrakeService;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public final class DrakeScreen extends Screen implements MenuAccess<DrakeMenu> {
    private static final int W = 424;
    private static final int H = 330;
    private final DrakeMenu menu;
    /**
     * Fitted in init and released in removed, so each opening of the screen pairs one fit with one
     * release.
     */
    private final GuiScaleLease scale = new GuiScaleLease();
    /**
     * Keyed by action number 0 to 5 in insertion order, so update walks the buttons in layout
     * order.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private int left;
    private int top;

    public DrakeScreen(DrakeMenu menu, Inventory inv, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public DrakeMenu getMenu() {
        return menu;
    }

    /**
     * Clicks are dropped once the player's open container is no longer this menu, so a stale click
     * never reaches a different container id.
     */
    private void send(int action) {
        if (minecraft.player != null && minecraft.gameMode != null && minecraft.player.containerMenu == menu)
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action));
    }

    @Override
    protected void init() {
        // The required 440 by 346 scaled pixels is the 424 by 330 panel plus an 8-pixel margin on
        // every side.
        this.scale.fit((w, h) -> w >= 440 && h >= 346);
        this.width = minecraft.getWindow().getGuiScaledWidth();
        this.height = minecraft.getWindow().getGuiScaledHeight();
        this.left = (width - W) / 2;
        this.top = (height - H) / 2;
        this.buttons.clear();
        clearWidgets();
        // Two columns 202 px apart and three rows 25 px apart; for example n = 3 lands in column
        // 1, row 1, at left+214, top+271.
        for (int n = 0; n < 6; n++) {
            int a = n;
            var button = addRenderableWidget(Button.builder(DrakeService.text("action." + n), b -> send(a))
                    .bounds(left + 12 + (n % 2) * 202, top + 246 + (n / 2) * 25, 198, 20).build());
            buttons.put(n, button);
        }
        // Action 4 is never hidden by update, so initial focus always lands on a visible button.
        setInitialFocus(buttons.get(4));
        update();
    }

    private void update() {
        buttons.forEach((id, b) -> {
            b.active = menu.allows(id);
            // Buttons 0 and 1 show only while value 4 is zero, buttons 2 and 3 only while it is
            // positive, and buttons 4 and 5 always, so the first two rows swap with each other.
            b.visible = id < 2 ? menu.value(4) == 0 : id < 4 ? menu.value(4) > 0 : true;
        });
    }

    @Override
    public void tick() {
        if (minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.containerMenu != menu)
            minecraft.setScreenAndShow(null);
        else
            update();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float dt) {
        this.extractTransparentBackground(g);
        VanillaPanels.panel(g, left, top, W, H);
        // The text area ends at top+238, just above the first button row at top+246.
        g.fill(left + 10, top + 34, left + W - 10, top + 238, 0xFFE8DDB5);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float dt) {
        g.text(font, title, left + 14, top + 12, 0xFF303030, false);
        int yAt = top + 44;
        for (int n = 0; n < 6; n++) {
            // Until value 0 is 1, the first entry shows a loading text and the rest are empty;
            // each entry wraps to 392 px with 11 px per line and a 7 px gap after it.
            var c = menu.value(0) == 1 ? menu.getSlot(n).getItem().getHoverName()
                    : n == 0 ? DrakeService.text("loading") : Component.empty();
            for (var line : font.split(c, W - 32)) {
                g.text(font, line, left + 16, yAt, n == 0 ? 0xFF303030 : 0xFF505050, false);
                yAt += 11;
            }
            yAt += 7;
        }
        super.extractRenderState(g, x, y, dt);
    }

    @Override
    public Component getNarrationMessage() {
        // Narration reads all six slot names even while the panel still shows the loading text.
        var out = Component.empty().append(title);
        for (int n = 0; n < 6; n++)
            out.append(". ").append(menu.getSlot(n).getItem().getHoverName());
        return out;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Only the container this screen owns is closed, so closing a stale screen cannot close a
        // newer container.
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
