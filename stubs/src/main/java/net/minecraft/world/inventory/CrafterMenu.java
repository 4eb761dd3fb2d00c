// Stand-in for Minecraft's net.minecraft.world.inventory.CrafterMenu: the crafter menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;

public class CrafterMenu extends AbstractContainerMenu {
    private final Container container;

    public CrafterMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(9));
    }

    public CrafterMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.CRAFTER_3x3, containerId);
        this.container = container;
        // The 3x3 grid: a slot toggled off takes nothing.
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 26 + (i % 3) * 18, 17 + (i / 3) * 18) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return container.canPlaceItem(getContainerSlot(), stack);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** The crafter screen toggles an empty grid slot on or off. */
    public void setSlotState(int slot, boolean enabled) {
        // Only a crafter block entity keeps slot states here, so with any other container this
        // does nothing; Minecraft's menu keeps them in synced container data.
        if (container instanceof CrafterBlockEntity crafter) crafter.setSlotState(slot, enabled);
    }

    public boolean isSlotDisabled(int slot) {
        return container instanceof CrafterBlockEntity crafter && crafter.isSlotDisabled(slot);
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }
}
