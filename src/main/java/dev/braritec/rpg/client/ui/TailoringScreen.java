/*
 * Shows a tailoring preview read from the custom data on the menu's slot 9, and lets the player
 * cycle the pattern or confirm it. Every draw, narration and tick reads that tag again, so the
 * screen keeps no copy of the preview. An empty tag means nothing has been observed yet: confirm
 * is disabled and the details are replaced by a status line. Next and confirm call the inherited
 * send with 18 and 19, and cancel only closes the screen.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.industry.textile.TextileService;
import dev.braritec.rpg.industry.ui.ActionStatus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.component.CustomData;

public final class TailoringScreen extends FittedFunctionScreen {
    private Button confirm;

    public TailoringScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
    }

    @Override protected int preferredWidth() { return 420; }
    @Override protected int preferredHeight() { return 338; }
    @Override protected int minimumCanvasWidth() { return 440; }
    @Override protected int minimumCanvasHeight() { return 356; }

    /**
     * Returns a copy of slot 9's custom data, or an empty tag when the item has none, so callers
     * can test isEmpty without a null check.
     */
    private CompoundTag reading() {
        return menu.getSlot(9).getItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    @Override
    protected void init() {
        super.init();
        inventory();
        // The three buttons share one row 26 pixels above the panel's bottom edge. Each is 125
        // wide, at x offsets 12, 146 and 280.
        addRenderableWidget(Button.builder(TextileService.text("next_pattern"), b -> send(18, 0)).bounds(leftPos + 12, topPos + imageHeight - 26, 125, 20).build());
        confirm = addRenderableWidget(Button.builder(TextileService.text("confirm"), b -> send(19, 0)).bounds(leftPos + 146, topPos + imageHeight - 26, 125, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose()).bounds(leftPos + 280, topPos + imageHeight - 26, 125, 20).build());
        // Set here because no containerTick has run yet, and a new Button starts active even when
        // the reading is empty.
        confirm.active = !reading().isEmpty();
    }

    @Override protected void containerTick() { confirm.active = !reading().isEmpty(); }

    @Override
    public Component getNarrationMessage() {
        CompoundTag r = reading();
        if (r.isEmpty()) return title.copy().append(". ").append(ActionStatus.text("reason.unobserved"));
        // Pattern 0 is narrated as the tunic, and any other value, such as 1, as trousers.
        return title.copy().append(". ").append(TextileService.text(r.getIntOr("pattern", 0) == 0 ? "pattern_tunic" : "pattern_trousers"))
                .append(". ").append(TextileService.text("cost_fabric", r.getIntOr("fabric", 2))).append(". ")
                .append(TextileService.text("cost_yarn", r.getIntOr("yarn", 2))).append(". ")
                .append(TextileService.text("cost_leather", r.getIntOr("leather", 1))).append(". ")
                .append(TextileService.text("cancel_free"));
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractBackground(g, mx, my, dt);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // Fills the light content area from 32 pixels below the top down to 16 pixels above the
        // player inventory.
        g.fill(leftPos + 10, topPos + 32, leftPos + imageWidth - 10, topPos + inventoryTop() - 16, 0xFFE8DDB5);
        // Only slots with a non-negative x get a frame.
        for (Slot s : menu.slots) if (s.x >= 0) VanillaPanels.slot(g, leftPos + s.x - 1, topPos + s.y - 1);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mx, int my) {
        // Labels use panel-relative coordinates, so leftPos and topPos are subtracted from the
        // mouse position to match.
        VanillaPanels.fitted(g, font, title, 12, 12, imageWidth - 24, 0xFF303030, mx - leftPos, my - topPos);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFF303030, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        super.extractRenderState(g, mx, my, dt);
        CompoundTag r = reading();
        if (r.isEmpty()) {
            // This pass draws in screen coordinates, so leftPos and topPos are added and the mouse
            // position is passed unshifted.
            VanillaPanels.fitted(g, font, ActionStatus.text("reason.unobserved"), leftPos + 20, topPos + 46,
                    imageWidth - 40, 0xFF303030, mx, my);
            return;
        }
        MutableComponent name = TextileService.text(r.getIntOr("pattern", 0) == 0 ? "pattern_tunic" : "pattern_trousers");
        g.text(font, name, leftPos + 20, topPos + 46, 0xFF303030, false);
        g.item(menu.getSlot(10).getItem(), leftPos + 350, topPos + 48);
        // Where a cost key is missing from the tag, the drawn text falls back to 2 fabric, 2 yarn
        // and 1 leather.
        g.text(font, TextileService.text("cost_fabric", r.getIntOr("fabric", 2)), leftPos + 20, topPos + 73, 0xFF303030, false);
        g.text(font, TextileService.text("cost_yarn", r.getIntOr("yarn", 2)), leftPos + 20, topPos + 91, 0xFF303030, false);
        g.text(font, TextileService.text("cost_leather", r.getIntOr("leather", 1)), leftPos + 20, topPos + 109, 0xFF303030, false);
        g.text(font, TextileService.text("preview_private"), leftPos + 20, topPos + 135, 0xFF303030, false);
        g.text(font, TextileService.text("cancel_free"), leftPos + 20, topPos + 153, 0xFF303030, false);
    }
}
