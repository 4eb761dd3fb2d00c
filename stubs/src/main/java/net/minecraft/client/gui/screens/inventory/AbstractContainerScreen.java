// Stand-in for Minecraft's AbstractContainerScreen: a screen over a menu with its image size and position.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    protected final T menu;
    protected final Component playerInventoryTitle;
    protected final int imageWidth;
    protected final int imageHeight;
    protected int leftPos;
    protected int topPos;
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;
    protected int inventoryLabelX = 8;
    protected int inventoryLabelY;
    protected Slot hoveredSlot;
    protected boolean isQuickCrafting;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        this(menu, inventory, title, 176, 166);
    }

    public AbstractContainerScreen(T menu, Inventory inventory, Component title, int imageWidth, int imageHeight) {
        super(title);
        this.menu = menu;
        this.playerInventoryTitle = Component.translatable("container.inventory");
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.inventoryLabelY = imageHeight - 94;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void removed() {
        // Only calls super; Minecraft also tells the menu it was removed for the player.
        super.removed();
    }

    @Override
    public T getMenu() {
        return menu;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    protected void slotClicked(Slot slot, int slotId, int button, net.minecraft.world.inventory.ContainerInput input) {
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.player != null && minecraft.gameMode != null)
            minecraft.gameMode.handleContainerInput(menu.containerId, slot != null ? slot.index : slotId, button, input, minecraft.player);
    }

    @Override
    public void onClose() {
        if (minecraft != null && minecraft.player != null) minecraft.player.closeContainer();
        super.onClose();
    }

    protected void containerTick() {
    }

    protected void extractSlot(GuiGraphicsExtractor graphics, Slot slot, int mouseX, int mouseY) {
        // Only the item, without the count and bar Minecraft draws over it.
        graphics.item(slot.getItem(), leftPos + slot.x, topPos + slot.y);
    }

    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, title, leftPos + titleLabelX, topPos + titleLabelY, 0xFF404040, false);
        graphics.text(font, playerInventoryTitle, leftPos + inventoryLabelX, topPos + inventoryLabelY, 0xFF404040, false);
    }

    protected boolean isHovering(int x, int y, int width, int height, double mouseX, double mouseY) {
        double localX = mouseX - leftPos;
        double localY = mouseY - topPos;
        return localX >= x - 1 && localX < x + width + 1 && localY >= y - 1 && localY < y + height + 1;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        extractContents(graphics, mouseX, mouseY, partialTick);
        extractTooltip(graphics, mouseX, mouseY);
    }

    /** The hovered slot's item shows its tooltip while nothing is carried. */
    protected void extractTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (hoveredSlot != null && hoveredSlot.hasItem() && menu.getCarried().isEmpty())
            graphics.setTooltipForNextFrame(font, getTooltipFromContainerItem(hoveredSlot.getItem()), java.util.Optional.empty(), mouseX, mouseY);
    }

    protected java.util.List<Component> getTooltipFromContainerItem(net.minecraft.world.item.ItemStack stack) {
        return getTooltipFromItem(minecraft, stack);
    }

    /** The active slot under the mouse, or null. */
    private Slot getHoveredSlot(double mouseX, double mouseY) {
        if (menu == null) return null;
        for (Slot slot : menu.slots) if (slot.isActive() && isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) return slot;
        return null;
    }

    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractLabels(graphics, mouseX, mouseY);
        hoveredSlot = null;
        if (menu != null) {
            for (Slot slot : menu.slots) {
                // Inactive slots can be hovered here, unlike Minecraft, which skips them.
                if (isHovering(slot.x, slot.y, 16, 16, mouseX, mouseY)) {
                    hoveredSlot = slot;
                }
            }
            extractSlotHighlightBack(graphics);
            for (Slot slot : menu.slots) {
                extractSlot(graphics, slot, mouseX, mouseY);
            }
            extractSlotHighlightFront(graphics);
        }
    }

    protected void extractSlotHighlightBack(GuiGraphicsExtractor graphics) {
        if (hoveredSlot != null) {
            graphics.fill(leftPos + hoveredSlot.x, topPos + hoveredSlot.y, leftPos + hoveredSlot.x + 16, topPos + hoveredSlot.y + 16, 0x80FFFFFF);
        }
    }

    protected void extractSlotHighlightFront(GuiGraphicsExtractor graphics) {
        if (hoveredSlot != null) {
            graphics.outline(leftPos + hoveredSlot.x - 1, topPos + hoveredSlot.y - 1, 18, 18, 0xFFFFFFFF);
        }
    }

    protected boolean hasClickedOutside(double mouseX, double mouseY, int left, int top) {
        return mouseX < left || mouseY < top || mouseX >= left + imageWidth || mouseY >= top + imageHeight;
    }

    /** A click the screen's widgets don't take, with the left or right button on a slot, clicks that slot (picks up or puts down). */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) return true;
        Slot slot = getHoveredSlot(event.x(), event.y());
        // Only a plain pickup; Minecraft also does shift-clicks, throws, middle-click clones and
        // dragging across slots.
        if (slot == null || event.button() > 1) return false;
        slotClicked(slot, slot.index, event.button(), net.minecraft.world.inventory.ContainerInput.PICKUP);
        return true;
    }

    /** A key the screen (Escape) or its focused widget doesn't take: the inventory key closes the screen. */
    @Override
    public boolean keyPressed(net.minecraft.client.input.KeyEvent event) {
        if (super.keyPressed(event)) return true;
        // Minecraft also takes number keys for hotbar swaps and the drop key on the hovered slot.
        if (minecraft != null && minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public void tick() {
        // Only the container tick; Minecraft's tick also closes the container when the player is
        // dead or removed.
        containerTick();
    }
}
