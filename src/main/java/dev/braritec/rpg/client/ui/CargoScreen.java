/*
 * A plain Screen, not a container screen, for a CargoMenu: it lays out a fixed 414×336 panel of
 * action buttons and shows text taken from the hover names of slots 2–6. The menu's value(0) works
 * as a state: 0 disables every button and blocks sending, 1 with an item in slot 2 counts as
 * ready, and 2 shows the recovery message while not ready. Clicks encode the button id through
 * menu.encoded and go out as an inventory button click. update runs at init and on every tick to
 * refresh each button's visibility, activity and labels. The GuiScaleLease is fitted in init and
 * released in removed.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.cargo.CargoMenu;
import dev.braritec.rpg.industry.cargo.CargoService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;

public final class CargoScreen extends Screen implements MenuAccess<CargoMenu> {
    private static final int W = 414;
    private static final int H = 336;
    private final CargoMenu menu;
    private final GuiScaleLease scale = new GuiScaleLease();
    /**
     * Buttons are keyed by action id in creation order. Ids 5, 6, 9 and 14 all start at x 12, y
     * 278, and 5, 9 and 14 share identical bounds, so which one shows depends on menu.visible for
     * each id.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();
    private int left;
    private int top;

    public CargoScreen(CargoMenu menu, Inventory inventory, Component title) { super(title); this.menu = menu; }
    @Override
    public CargoMenu getMenu() { return menu; }
    /**
     * Ready needs both state 1 and an item in slot 2, because the ready layout reads slot 2's name
     * first.
     */
    private boolean ready() { return menu.value(0) == 1 && menu.getSlot(2).hasItem(); }
    private Component text(String key, Object... args) { return CargoService.text(key, args); }
    /**
     * Nothing is sent while the state is 0, when the player or game mode is missing, or once the
     * player's open container is no longer this menu. This keeps a late click from reaching a
     * different container.
     */
    private void send(int action) {
        if (menu.value(0) != 0 && minecraft.player != null && minecraft.gameMode != null
                && minecraft.player.containerMenu == menu) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, menu.encoded(action));
        }
    }
    private void button(int id, int x, int y, int width) {
        buttons.put(id, addRenderableWidget(Button.builder(text("action." + id), b -> send(id))
                .bounds(left + x, top + y, width, 20).build()));
    }

    @Override
    protected void init() {
        // The predicate accepts a scale only if the scaled window leaves at least 8 pixels around
        // the panel on every side. Width and height are then read again because fitting can change
        // the scaled size.
        scale.fit((w, h) -> w >= W + 16 && h >= H + 16);
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        left = (width - W) / 2; top = (height - H) / 2;
        // Both the widget list and the id map are emptied, so a repeated init, for example after a
        // resize, builds each button only once.
        clearWidgets(); buttons.clear();
        // The top row holds ids 0, 1 and 13 at x 12, 142 and 272, each 126 wide, with a 4-pixel
        // gap between them. The row below holds ids 2, 3 and 4 in the same columns.
        for (int i = 0; i < 3; i++) button(List.of(0, 1, 13).get(i), 12 + 130 * i, 34, 126);
        for (int i = 0; i < 3; i++) button(2 + i, 12 + 130 * i, 62, 126);
        button(5, 12, 278, 188);
        for (int i = 0; i < 3; i++) button(6 + i, 12 + 130 * i, 278, 126);
        button(14, 12, 278, 188);
        button(9, 12, 278, 188);
        button(10, 208, 278, 194);
        button(11, 12, 304, 188);
        Button done = addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(left + 208, top + 304, 194, 20).build());
        setInitialFocus(done);
        // These lookups depend on ids 4, 14 and 7 having been created above. The tooltips are
        // fixed, while the labels change in update.
        buttons.get(4).setTooltip(Tooltip.create(text("duty_hint")));
        buttons.get(14).setTooltip(Tooltip.create(text("retire_warning")));
        buttons.get(7).setTooltip(Tooltip.create(text("handover_hint")));
        update();
    }

    private void update() {
        for (var entry : buttons.entrySet()) {
            int id = entry.getKey(); var button = entry.getValue();
            button.visible = menu.visible(id);
            // A button is active only when the state is nonzero and the menu allows its id.
            // Visibility is decided separately, so a hidden button can still be marked active.
            button.active = menu.value(0) != 0 && menu.allows(id);
        }
        // Button 4 toggles its label on value 7. Button 3 picks record, parcel or goods from value
        // 1 (2, 1, anything else) and formats values 5 and 6. Button 2 formats values 3 and 4.
        buttons.get(4).setMessage(text(menu.value(7) == 1 ? "declaration_on" : "declaration_off"));
        buttons.get(3).setMessage(text(menu.value(1) == 2 ? "next_record" : menu.value(1) == 1
                ? "next_parcel" : "next_goods", menu.value(5), menu.value(6)));
        buttons.get(2).setMessage(text("destination_button", menu.value(3), menu.value(4)));
    }

    @Override public void tick() {
        // The screen is cleared directly here rather than through onClose, so no closeContainer
        // call is made from this path.
        if (minecraft.player == null || !minecraft.player.isAlive() || minecraft.player.containerMenu != menu) {
            minecraft.setScreenAndShow(null); return;
        }
        update();
    }

    private int lines(GuiGraphicsExtractor g, Component text, int x, int y, int width, int color) {
        // Wrapped lines advance by 11 pixels. The returned y is the position below the last line,
        // which the callers here ignore because their positions are fixed.
        for (var line : font.split(text, width)) { g.text(font, line, x, y, color, false); y += 11; }
        return y;
    }

    private void item(GuiGraphicsExtractor g, int slot, int x, int y, int mx, int my) {
        var stack = menu.getSlot(slot).getItem();
        // The item is drawn 1 pixel inside the 18×18 slot frame, and the hover test covers the
        // whole frame. A tooltip is queued only for non-empty stacks.
        VanillaPanels.slot(g, left + x, top + y); g.item(stack, left + x + 1, top + y + 1);
        g.itemDecorations(font, stack, left + x + 1, top + y + 1);
        if (!stack.isEmpty() && mx >= left + x && mx < left + x + 18 && my >= top + y && my < top + y + 18)
            g.setTooltipForNextFrame(font, stack, mx, my);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        extractTransparentBackground(g); VanillaPanels.panel(g, left, top, W, H);
        // The inner panel spans y 88 to 274, between the second button row at 62 and the bottom
        // rows at 278.
        g.fill(left + 10, top + 88, left + W - 10, top + 274, 0xffe8ddb5);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        g.text(font, title, left + 14, top + 12, 0xff303030, false);
        // Before ready, only the title and a loading or recovery message are drawn. The widgets
        // are still rendered through super and then the method returns.
        if (!ready()) {
            lines(g, text(menu.value(0) == 2 ? "recovery" : "loading"), left + 16, top + 104, W - 32, 0xff505050);
            super.extractRenderState(g, mx, my, dt); return;
        }
        lines(g, menu.getSlot(2).getItem().getHoverName(), left + 16, top + 96, W - 32, 0xff303030);
        lines(g, menu.getSlot(3).getItem().getHoverName(), left + 16, top + 120, W - 32, 0xff505050);
        // Slots 0 and 1 are drawn as actual items. Slots 2–6 appear only as wrapped text of their
        // hover names.
        item(g, 0, 14, 166, mx, my); item(g, 1, 38, 166, mx, my);
        lines(g, menu.getSlot(4).getItem().getHoverName(), left + 64, top + 166, W - 80, 0xff303030);
        lines(g, menu.getSlot(5).getItem().getHoverName(), left + 16, top + 205, W - 32, 0xff505050);
        lines(g, menu.getSlot(6).getItem().getHoverName(), left + 16, top + 240, W - 32, 0xff303030);
        super.extractRenderState(g, mx, my, dt);
    }

    @Override
    public Component getNarrationMessage() {
        MutableComponent out = Component.empty().append(title);
        if (!ready()) return out.append(text(menu.value(0) == 2 ? "recovery" : "loading"));
        // Narration joins the names of slots 2 to 6 with ". " after the title, the same slots the
        // ready layout shows as text.
        for (int slot = 2; slot < 7; slot++) out.append(". ").append(menu.getSlot(slot).getItem().getHoverName());
        return out;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * The container is closed only if it is still this menu, so a menu the server has already
     * replaced is left alone.
     */
    @Override public void onClose() { if (minecraft.player != null && minecraft.player.containerMenu == menu) minecraft.player.closeContainer(); super.onClose(); }
    @Override public void removed() { scale.release(); super.removed(); }
}
