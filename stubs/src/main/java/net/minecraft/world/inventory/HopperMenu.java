// Stand-in for Minecraft's net.minecraft.world.inventory.HopperMenu: the hopper menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class HopperMenu extends AbstractContainerMenu {
    private final Container hopper;

    public HopperMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(5));
    }

    public HopperMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.HOPPER, containerId);
        this.hopper = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        // The hopper is never told it was opened or closed, unlike Minecraft, which calls
        // startOpen and stopOpen.
        addStandardInventorySlots(inventory, 8, 84);
    }

    public Container getContainer() {
        return hopper;
    }

    @Override
    public boolean stillValid(Player player) {
        return hopper.stillValid(player);
    }
}
