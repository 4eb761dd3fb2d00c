/*
 * Shows a storage chest menu of any row count by resizing the panel and moving slots, instead of
 * using a fixed chest texture. init first fits the GUI scale through a lease. It then chooses a
 * layout for the slot count and scaled window, writes the layout's size into the screen through
 * the mixin accessor, and repositions every slot. Background, hover and slot drawing all follow
 * the layout's cell size, so they keep up with slots smaller than 18 pixels. The scale lease is
 * released when the screen is removed.
 */
package dev.braritec.rpg.client.storage;

import dev.braritec.rpg.client.mixin.storage.StorageScreenSize;
import dev.braritec.rpg.client.ui.GuiScaleLease;
import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.storage.StorageChestLayout;
import dev.braritec.rpg.storage.StorageChestMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

public final class StorageChestScreen extends AbstractContainerScreen<StorageChestMenu> {
    private StorageChestLayout layout;
    private final GuiScaleLease scale = new GuiScaleLease();

    public StorageChestScreen(StorageChestMenu menu, Inventory inventory, Component title) {
        // 176 by 222 are only starting sizes; init replaces them with the layout's width and
        // height.
        super(menu, inventory, title, 176, 222);
    }

    public int panelWidth() {
        return imageWidth;
    }

    public int panelHeight() {
        return imageHeight;
    }

    public StorageChestLayout viewLayout() {
        return layout;
    }

    public int cellSize() {
        // Falls back to the vanilla 18-pixel cell before init has chosen a layout.
        return layout == null ? 18 : layout.cellSize();
    }

    public int firstVisibleRow() {
        return 0;
    }

    @Override
    protected void init() {
        int count = menu.getRowCount() * 9;
        scale.fit((w, h) -> StorageChestLayout.fitsNative(count, w, h));
        // The window size is re-read after the scale fit, so the layout is chosen for the scale
        // just applied.
        width = minecraft.getWindow().getGuiScaledWidth();
        height = minecraft.getWindow().getGuiScaledHeight();
        layout = StorageChestLayout.choose(count, width, height, false);
        ((StorageScreenSize) (Object) this).forest$setImageWidth(layout.width());
        ((StorageScreenSize) (Object) this).forest$setImageHeight(layout.height());
        // super.init() positions the panel from imageWidth and imageHeight, so those must be set
        // first.
        super.init();
        inventoryLabelX = layout.playerX();
        inventoryLabelY = layout.totalRows() * cellSize() + 20;
        for (int n = 0; n < menu.slots.size(); n++) {
            StorageSlotPosition s = (StorageSlotPosition) menu.getSlot(n);
            // Chest slots fill the layout's columns row by row from (8, 18). With 11 columns and a
            // cell of 18, slot 13 lands at x 8 + 2*18 = 44 and y 18 + 1*18 = 36.
            if (n < count) {
                s.forest$setX(8 + n % layout.columns() * cellSize());
                s.forest$setY(18 + n / layout.columns() * cellSize());
            } else {
                int p = n - count;
                s.forest$setX(layout.playerX() + p % 9 * cellSize());
                // The three main player rows start 32 pixels below the chest grid, and the hotbar
                // sits 4 pixels below those rows. For example, p = 30 is hotbar column 3 at y =
                // rows*cell + 36 + 3*cell.
                s.forest$setY(layout.totalRows() * cellSize() + (p < 27 ? 32 + p / 9 * cellSize() : 36 + 3 * cellSize()));
            }
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int x, int y, float partialTick) {
        super.extractBackground(g, x, y, partialTick);
        VanillaPanels.panel(g, leftPos, topPos, imageWidth, imageHeight);
        // A one-pixel dark divider between the chest grid and the player inventory label.
        g.fill(leftPos + 5, topPos + layout.totalRows() * cellSize() + 18,
                leftPos + imageWidth - 5, topPos + layout.totalRows() * cellSize() + 19, 0xff555555);
        for (Slot s : menu.slots) {
            // Slot frames start one pixel up and left of each slot position and use the current
            // cell size.
            VanillaPanels.slot(g, leftPos + s.x - 1, topPos + s.y - 1, cellSize());
        }
    }

    protected void extractLabels(GuiGraphicsExtractor g, int x, int y) {
        VanillaPanels.fitted(g, font, title, 8, 6, imageWidth - 72, 0xff303030, x - leftPos, y - topPos);
        // The slot count is drawn right-aligned, 8 pixels in from the panel's right edge.
        String capacity = Integer.toString(menu.getRowCount() * 9);
        g.text(font, capacity, imageWidth - 8 - font.width(capacity), 6, 0xff505050, false);
        g.text(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xff303030, false);
    }

    @Override
    public void removed() {
        scale.release();
        super.removed();
    }

    @Override
    protected boolean isHovering(int x, int y, int w, int h, double mx, double my) {
        // Only the standard 16 by 16 slot hit box is resized to cellSize - 2 to match the scaled
        // item. Other hover areas keep their given size.
        return super.isHovering(x, y, w == 16 && h == 16 ? cellSize() - 2 : w, w == 16 && h == 16 ? cellSize() - 2 : h, mx, my);
    }

    @Override
    protected void extractSlot(GuiGraphicsExtractor g, Slot s, int mx, int my) {
        if (cellSize() == 18) {
            super.extractSlot(g, s, mx, my);
            return;
        }
        g.pose().pushMatrix();
        g.pose().translate(s.x, s.y);
        // Scales the slot's content about its own top-left corner. A cell size of 14 gives a scale
        // of 12/16 = 0.75.
        g.pose().scale((cellSize() - 2) / 16.0F);
        g.pose().translate(-s.x, -s.y);
        super.extractSlot(g, s, mx, my);
        g.pose().popMatrix();
    }
}
