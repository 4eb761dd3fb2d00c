// Stand-in for Minecraft's net.minecraft.world.inventory.GrindstoneMenu: the grindstone menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class GrindstoneMenu extends AbstractContainerMenu {
    private final Container repairSlots;

    public GrindstoneMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(3));
    }

    public GrindstoneMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.GRINDSTONE, containerId);
        this.repairSlots = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }

    public Container getContainer() {
        return repairSlots;
    }

    @Override
    public boolean stillValid(Player player) {
        return repairSlots.stillValid(player);
    }
}
