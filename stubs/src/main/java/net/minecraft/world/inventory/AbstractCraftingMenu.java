// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractCraftingMenu: a crafting grid menu with its result slot.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Player;

/**
 * Concrete here, while the game's class is abstract, each crafting menu naming its own result slot
 * and input grid slots.
 */
public class AbstractCraftingMenu extends RecipeBookMenu {
    private final int width;
    private final int height;
    protected final CraftingContainer craftSlots;
    protected final ResultContainer resultSlots = new ResultContainer();

    public AbstractCraftingMenu(MenuType<?> type, int containerId, int width, int height) {
        super(type, containerId);
        this.width = width;
        this.height = height;
        this.craftSlots = new Grid(this, width, height);
    }

    protected Slot addResultSlot(Player player, int x, int y) {
        return addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, x, y));
    }

    protected void addCraftingGridSlots(int left, int top) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) addSlot(new Slot(craftSlots, col + row * width, left + col * 18, top + row * 18));
        }
    }

    public int getGridWidth() {
        return width;
    }

    public int getGridHeight() {
        return height;
    }

    public java.util.List<Slot> getInputGridSlots() {
        return slots.stream().filter(s -> s.container == craftSlots).toList();
    }

    public CraftingContainer getCraftSlots() {
        return craftSlots;
    }

    private static final class Grid extends SimpleContainer implements CraftingContainer {
        private final AbstractContainerMenu menu;
        private final int width;
        private final int height;

        Grid(AbstractContainerMenu menu, int width, int height) {
            super(width * height);
            this.menu = menu;
            this.width = width;
            this.height = height;
        }

        /** A change in the grid tells its menu, which matches the grid against the recipes again. */
        @Override
        public void setChanged() {
            super.setChanged();
            menu.slotsChanged(this);
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }
    }
}
