/*
 * Full-screen view of a spirit menu that lists up to six text entries taken from menu slot names
 * and offers nine action buttons. On every tick the menu decides which actions appear and whether
 * their labels use the entry or run wording, and the visible buttons are repacked into a
 * two-column grid. Clicks go back as encoded button clicks only while this menu is still the
 * player's open container. A GUI scale lease is fitted in init and released in removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.spirit.SpiritMenu;
import dev.braritec.rpg.industry.spirit.SpiritRuntime;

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

public final class SpiritScreen extends Screen implements MenuAccess<SpiritMenu> {
    private static final int W = 448;
    private static final int H = 340;

    private final SpiritMenu menu;
    private final GuiScaleLease scale = new GuiScaleLease();
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private int left;
    private int top;

    public SpiritScreen(SpiritMenu menu, Inventory inv, Component title) {
        super(title);
        this.menu = menu;
    }

    @Override
    public SpiritMenu getMenu() {
        return menu;
    }

    private void send(int action) {
        if (minecraft.player != null && minecraft.gameMode != null
                && minecraft.player.containerMenu == menu) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action));
        }
    }

    @Override
    protected void init() {
        // Accepts only scaled sizes with at least 16 px to spare around the 448 by 340 panel;
        // width and height are then reread because the scale may have changed.
        scale.fit((w, h) -> w >= W + 16 && h >= H + 16);
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        left = (width - W) / 2;
        top = (height - H) / 2;
        // init can run again on resize, so the map and widgets are cleared before rebuilding.
        buttons.clear();
        clearWidgets();
        for (int n = 0; n < 9; n++) {
            int a = n;
            // These positions are provisional; update() repositions every visible button right
            // after the loop.
            Button button = addRenderableWidget(Button.builder(SpiritRuntime.text("action." + n),
                            b -> send(a))
                    .bounds(left + 12 + (n % 2) * 214, top + 230 + (n / 2) * 25,
                            210, 20)
                    .build());
            buttons.put(n, button);
        }
        setInitialFocus(buttons.get(5));
        update();
    }

    private void update() {
        int visible = 0;
        // LinkedHashMap keeps action order, so visible buttons fill the grid by id; e.g. if only
        // actions 1 and 4 are allowed, they share the first row.
        for (Map.Entry<Integer, Button> e : buttons.entrySet()) {
            int id = e.getKey();
            Button button = e.getValue();
            button.active = menu.allows(id);
            button.visible = menu.allows(id);
            // Label key switches between action.entry.N and action.run.N on menu.value(5).
            button.setMessage(SpiritRuntime.text(
                    "action." + (menu.value(5) == 0 ? "entry." : "run.") + id));
            if (button.visible) {
                button.setX(left + 12 + (visible % 2) * 214);
                button.setY(top + 230 + (visible / 2) * 25);
                visible++;
            }
        }
    }

    @Override
    public void tick() {
        // Closes when the player is gone or dead, or now has another container open.
        if (minecraft.player == null || !minecraft.player.isAlive()
                || minecraft.player.containerMenu != menu) {
            minecraft.setScreenAndShow(null);
            return;
        }
        update();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float dt) {
        extractTransparentBackground(g);
        VanillaPanels.panel(g, left, top, W, H);
        g.fill(left + 10, top + 34, left + W - 10, top + 222, -1516107);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float dt) {
        g.text(font, title, left + 14, top + 12, -13619152, false);
        int yAt = top + 44;
        for (int n = 0; n < 6; n++) {
            // Until menu.value(0) is 1, only a loading line is shown; after that each of the six
            // slots contributes its hover name, and blank ones are skipped.
            Component c = menu.value(0) == 1 ? menu.getSlot(n).getItem().getHoverName()
                    : n == 0 ? SpiritRuntime.text("loading") : Component.empty();
            if (c.getString().isBlank()) continue;
            for (FormattedCharSequence line : font.split(c, W - 32)) {
                g.text(font, line, left + 16, yAt, n == 0 ? -13619152 : -11513776,
                        false);
                // 11 px per wrapped line and 7 px between entries; the first entry uses a
                // different colour.
                yAt += 11;
            }
            yAt += 7;
        }
        // Called last so the buttons draw over the text.
        super.extractRenderState(g, x, y, dt);
    }

    @Override
    public Component getNarrationMessage() {
        MutableComponent out = Component.empty().append(title);
        for (int n = 0; n < 6; n++) {
            // Narration reads slot names directly, without the loading check.
            Component c = menu.getSlot(n).getItem().getHoverName();
            if (!c.getString().isBlank()) out.append(". ").append(c);
        }
        return out;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void onClose() {
        // Closes the container only if it is still this menu, so a menu opened in the meantime
        // stays open.
        if (minecraft.player != null && minecraft.player.containerMenu == menu) {
            minecraft.player.closeContainer();
        }
        super.onClose();
    }

    @Override
    public void removed() {
        scale.release();
        super.removed();
    }
}
