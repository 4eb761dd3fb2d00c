/*
 * Draws a step-sequencer editor for bard music. Nine control buttons mirror menu slots 0–8, a
 * support button mirrors slot 47, and sixteen tall step columns each map to a slot in
 * `BardComposerMenu.CELLS`. Every click only sends a slot index plus a 0/1 flag through `send`;
 * the screen changes nothing except its local erase flag. `containerTick` rebinds labels, tooltips
 * and visibility from the synced stacks each tick, and rendering draws each step's note from its
 * "forest_bard_pitch" data. When slots 0 or 16 are empty, the editor is hidden and shows an
 * unobserved notice.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.music.BardComposerMenu;
import dev.braritec.rpg.industry.music.BardService;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class MusicCompositionScreen extends FittedFunctionScreen {
    /**
     * Index n is bound to menu slot n in `containerTick`, and clicking sends n.
     */
    private final FunctionEntryButton[] controls = new FunctionEntryButton[9];
    private final Button[] steps = new Button[16];
    private FunctionEntryButton support;
    private Button preview;
    private Button publish;
    /**
     * Toggled only by control 2. While it is set, step clicks send flag 1 instead of 0.
     */
    private boolean erase;

    /**
     * The editor counts as present only when both slot 0 and slot 16 hold items. Every widget
     * toggle and the render path check this.
     */
    private boolean observed() {
        return !menu.getSlot(0).getItem().isEmpty() && !menu.getSlot(16).getItem().isEmpty();
    }

    public MusicCompositionScreen(ChestMenu menu, Inventory inventory, Component title, FunctionMenus.Definition ignoredDefinition) {
        super(menu, inventory, title);
    }

    @Override
    protected void init() {
        super.init();
        // The controls form four columns with 27-pixel rows. For example, n = 5 lands in column 1,
        // row 1, at y topPos + 67; control 8 is alone on row 2.
        int cell = (imageWidth - 24) / 4;
        for (int n = 0; n < 9; n++) {
            int index = n;
            FunctionEntryButton b = addRenderableWidget(new FunctionEntryButton(value -> {
                // Control 2 only flips the local erase mode and sends nothing. Controls 1 and 3
                // clear it before sending.
                if (index == 2) { erase = !erase; return; }
                if (index == 1 || index == 3) erase = false;
                send(index, 0);
            }));
            b.setPosition(leftPos + 12 + (n % 4) * cell, topPos + 40 + (n / 4) * 27);
            b.setWidth(cell - 3);
            controls[n] = b;
        }
        support = addRenderableWidget(new FunctionEntryButton(value -> send(47, 0)));
        support.setPosition(leftPos + 12 + cell, topPos + 94);
        support.setWidth(cell * 3 - 3);
        // Sixteen equal columns across the panel, each 94 pixels tall so the whole staff area is
        // clickable.
        int stepWidth = (imageWidth - 32) / 16;
        int y = topPos + 153;
        for (int n = 0; n < 16; n++) {
            int index = n;
            steps[n] = addRenderableWidget(Button.builder(Component.literal(Integer.toString(n + 1)), b -> send(BardComposerMenu.CELLS[index], erase ? 1 : 0))
                    .bounds(leftPos + 16 + n * stepWidth, y, stepWidth - 2, 94).build());
        }
        preview = addRenderableWidget(Button.builder(FieldworkScreen.text("preview_sound"), b -> send(45, 0)).bounds(leftPos + 12, topPos + imageHeight - 28, 110, 20).build());
        publish = addRenderableWidget(Button.builder(FieldworkScreen.text("publish_score"), b -> send(48, 0)).bounds(leftPos + 128, topPos + imageHeight - 28, 160, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose()).bounds(leftPos + imageWidth - 94, topPos + imageHeight - 28, 82, 20).build());
        // Hides everything up front so nothing flashes before the first tick decides visibility.
        if (!observed()) {
            for (FunctionEntryButton b : controls) b.visible = false;
            for (Button b : steps) b.visible = false;
            support.visible = false; preview.active = false; publish.active = false;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The right button (1) or button 3 over a step always sends flag 1, whatever the erase mode
        // is, and consumes the click.
        if (observed() && (event.button() == 1 || event.button() == 3)) {
            for (int n = 0; n < steps.length; n++) {
                if (steps[n].isMouseOver(event.x(), event.y())) {
                    send(BardComposerMenu.CELLS[n], 1);
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    protected void containerTick() {
        // Closes the screen as soon as `currentContext()` reports false, before any widgets are
        // touched.
        if (!currentContext()) { onClose(); return; }
        boolean known = observed();
        for (int n = 0; n < controls.length; n++) {
            ItemStack stack = menu.getSlot(n).getItem();
            controls[n].visible = known;
            controls[n].bind(stack, false);
            // These controls take their label from the first lore line of the mirrored stack, and
            // keep their previous label when there is no lore.
            if (n == 0 || n == 2 || n == 4 || n == 5 || n == 6) {
                List<Component> values = stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
                if (!values.isEmpty()) controls[n].setMessage(values.getFirst());
            }
            // Tempo (4) and length (5) then override the lore label with a compact number from
            // custom data, defaulting to 0.
            if (known && (n == 4 || n == 5)) {
                CompoundTag data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
                controls[n].setMessage(BardService.text(n == 4 ? "tempo_compact" : "length_compact", data.getIntOr(n == 4 ? "forest_bard_tempo" : "forest_bard_length", 0)));
            }
            if (n == 2) {
                if (erase) controls[n].setMessage(BardService.text("rest"));
                controls[n].setTooltip(Tooltip.create(BardService.text("edit_mode_help")));
            }
            // Control 0 is always display-only, and the rest are usable only while observed.
            controls[n].active = known && n != 0;
        }
        support.visible = known;
        support.bind(menu.getSlot(47).getItem(), false);
        // Preview and publish become usable only when the menu offers an item in slots 45 and 48
        // respectively.
        preview.active = known && !menu.getSlot(45).getItem().isEmpty();
        publish.active = known && !menu.getSlot(48).getItem().isEmpty();
        for (int n = 0; n < 16; n++) {
            steps[n].visible = known; steps[n].active = known;
            // Each step tooltip is the cell item's name followed by each of its lore lines.
            ItemStack s = menu.getSlot(BardComposerMenu.CELLS[n]).getItem();
            MutableComponent hint = s.getHoverName().copy();
            for (Component l : s.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) hint.append("\n").append(l);
            steps[n].setTooltip(Tooltip.create(hint));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        g.fill(leftPos + 12, topPos + 134, leftPos + imageWidth - 12, topPos + 266, 0xFFE8DDB5);
        for (int line = 0; line < 5; line++) g.fill(leftPos + 16, topPos + 166 + line * 16, leftPos + imageWidth - 16, topPos + 167 + line * 16, 0xFF968762);
    }

    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        g.text(font, title, 12, 12, 0xFF303030, false);
        // The support stack's "forest_bard_support_mode" flag chooses which hint appears above the
        // buttons.
        boolean aid = menu.getSlot(47).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("forest_bard_support_mode", false);
        g.text(font, aid ? BardService.text("support_score_hint") : FieldworkScreen.text("score_hint"), 12, imageHeight - 52, 0xFF505050, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int x, int y, float dt) {
        super.extractRenderState(g, x, y, dt);
        if (!observed()) { g.textWithWordWrap(font, ActionStatus.text("reason.unobserved"), leftPos + 14, topPos + 42, imageWidth - 28, 0xFF505050); return; }
        for (int n = 0; n < 16; n++) {
            ItemStack s = menu.getSlot(BardComposerMenu.CELLS[n]).getItem();
            int center = steps[n].getX() + steps[n].getWidth() / 2;
            // pitch 0 is a rest; higher pitches are drawn further up the staff
            int pitch = s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getIntOr("forest_bard_pitch", 0);
            // The note rises one pixel per two pitches: pitches 1 and 2 sit at offset 185, pitch 5
            // at 183, and pitch 25 at 173.
            int noteY = topPos + 185 - (pitch == 0 ? 0 : (pitch - 1) / 2);
            // A rest is drawn as a flat 6×2 bar. A note gets a 5×3 head plus a 2-pixel stem
            // reaching 11 pixels above it.
            if (pitch == 0) g.fill(center - 3, noteY, center + 3, noteY + 2, 0xFF505050);
            else {
                g.fill(center - 4, noteY, center + 1, noteY + 3, 0xFF303030);
                g.fill(center, noteY - 11, center + 2, noteY + 2, 0xFF303030);
            }
            // The number shown under each column is pitch − 1, so stored pitch 1 displays as 0; a
            // dash marks a rest.
            MutableComponent label = Component.literal(pitch == 0 ? "—" : Integer.toString(pitch - 1));
            g.text(font, label, center - font.width(label) / 2, topPos + 225, 0xFF303030, false);
        }
        ItemStack bar = menu.getSlot(16).getItem();
        g.text(font, bar.getHoverName(), leftPos + 16, topPos + 137, 0xFF303030, false);
    }

    @Override
    public Component getNarrationMessage() {
        return observed() ? super.getNarrationMessage() : title.copy().append(". ").append(ActionStatus.text("reason.unobserved"));
    }
}
