/*
 * Presents a chest menu's slots as buttons. init places a button for each chosen slot index, and a
 * click sends that index with button 0 through send. refresh runs at init and on every container
 * tick, updating each button's label, visibility, active state and tooltip from the slot's item
 * and its custom-data flags. Slot 1's lore is drawn as wrapped details near the bottom, and while
 * slot 1 is empty the label and the narration switch to the unobserved status.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

/// Shows the menu's slots as buttons that send slot clicks, with each item's lore as the button tooltip.
public final class WavePreparationScreen extends FittedFunctionScreen {
    /**
     * Maps slot index to button; insertion order makes refresh walk buttons in layout order. The
     * map is cleared in init so that a repeated init does not keep buttons from an earlier layout.
     */
    private final Map<Integer, Button> buttons = new LinkedHashMap<>();

    public WavePreparationScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override protected void init() {
        super.init();
        buttons.clear();
        int left = leftPos + 12;
        int right = leftPos + imageWidth / 2 + 6;
        int w = imageWidth / 2 - 18;
        // Slots 9–18 form a two-column grid of half-width buttons in the left half, 23 apart
        // vertically.
        for (int n = 0; n < 10; n++) {
            button(9 + n, left + (n % 2) * (w / 2), topPos + 43 + (n / 2) * 23, w / 2 - 3, 20);
        }
        // Slots 20–23 stack full width in the right half, and slots 27–30 form another two-column
        // grid below them, starting 140 from the top.
        for (int n = 0; n < 4; n++) button(20 + n, right, topPos + 43 + n * 23, w, 20);
        for (int n = 0; n < 4; n++) {
            button(27 + n, right + (n % 2) * (w / 2), topPos + 140 + (n / 2) * 23, w / 2 - 3, 20);
        }
        // Slot 45 spans the full width above a bottom row where slots 46, 47 and 53 each take a
        // third.
        button(45, left, topPos + imageHeight - 49, imageWidth - 24, 21);
        button(46, left, topPos + imageHeight - 24, (imageWidth - 30) / 3, 18);
        button(47, left + (imageWidth - 24) / 3, topPos + imageHeight - 24,
                (imageWidth - 30) / 3, 18);
        button(53, left + 2 * (imageWidth - 24) / 3,
                topPos + imageHeight - 24, (imageWidth - 30) / 3, 18);
        // Labels are set immediately so the first frame does not show blank buttons.
        refresh();
    }

    private void button(int slot, int x, int y, int w, int h) {
        buttons.put(slot, addRenderableWidget(Button.builder(Component.empty(), b -> {
            // When slot 53 holds no item, its button acts as Done and closes the screen without
            // sending a click.
            if (slot == 53 && menu.getSlot(slot).getItem().isEmpty()) onClose();
            else send(slot, 0);
        }).bounds(x, y, w, h).build()));
    }

    private void refresh() {
        for (var e : buttons.entrySet()) {
            ItemStack stack = menu.getSlot(e.getKey()).getItem();
            Button button = e.getValue();
            // Only slot 53 stays visible when empty; other empty slots hide their buttons and keep
            // their earlier message and tooltip.
            button.visible = e.getKey() == 53 || !stack.isEmpty();
            if (stack.isEmpty() && e.getKey() == 53) {
                button.active = true;
                button.setMessage(Component.translatable("gui.done"));
                button.setTooltip(null);
                continue;
            }
            if (stack.isEmpty()) continue;
            Component label = stack.getHoverName();
            if (e.getKey() >= 9 && e.getKey() <= 18) {
                // Slots 9–18 get a 1-based number appended; slot 12, for example, shows its name
                // followed by " 4".
                label = label.copy().append(" " + (e.getKey() - 8));
            }
            var state = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // A missing flag reads as false, so items without custom data stay clickable and
            // unmarked.
            button.active = !state.getBooleanOr("forest_wave_locked", false);
            if (state.getBooleanOr("forest_wave_selected", false)) {
                label = Component.literal("✓ ").append(label);
            }
            button.setMessage(label);
            // The tooltip repeats the label, including any check mark and number, above the lore
            // lines.
            MutableComponent tip = label.copy();
            for (Component line : stack.getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines()) {
                tip.append("\n").append(line);
            }
            button.setTooltip(Tooltip.create(tip));
        }
    }

    @Override protected void containerTick() { refresh(); }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // A vertical divider between the two halves, running from 35 below the top to 57 above the
        // bottom.
        g.fill(leftPos + imageWidth / 2, topPos + 35, leftPos + imageWidth / 2 + 1,
                topPos + imageHeight - 57, 0xff555555);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Labels draw relative to leftPos and topPos, so the pointer is shifted into that space
        // for the hover test.
        VanillaPanels.fitted(g, font, title, 12, 12, imageWidth - 24, 0xff303030,
                mx - leftPos, my - topPos);
        if (menu.getSlot(1).getItem().isEmpty()) {
            g.text(font, ActionStatus.text("reason.unobserved"), 12, 35, 0xff505050, false);
        }
    }

    @Override
    public Component getNarrationMessage() {
        return menu.getSlot(1).getItem().isEmpty()
                ? title.copy().append(". ").append(ActionStatus.text("reason.unobserved"))
                : super.getNarrationMessage();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        var details = menu.getSlot(1).getItem().getOrDefault(DataComponents.LORE, ItemLore.EMPTY).lines();
        // Details start 140 above the bottom and stop before 55 above it, which keeps them clear
        // of the bottom buttons; each wrapped part moves down 10.
        int y = topPos + imageHeight - 140;
        int x = leftPos + 12;
        for (Component line : details) {
            for (FormattedCharSequence part : font.split(line, imageWidth - 24)) {
                // The return ends both loops, dropping the remaining lines once the area is full.
                if (y >= topPos + imageHeight - 55) return;
                g.text(font, part, x, y, 0xff303030, false);
                y += 10;
            }
        }
    }
}
