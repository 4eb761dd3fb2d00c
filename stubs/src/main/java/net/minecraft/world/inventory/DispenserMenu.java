// Stand-in for Minecraft's net.minecraft.world.inventory.DispenserMenu: the dispenser menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class DispenserMenu extends AbstractContainerMenu {
    private final Container dispenser;

    public DispenserMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(9));
    }

    public DispenserMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.GENERIC_3x3, containerId);
        this.dispenser = container;
        // Minecraft checks for nine slots and places a three-by-three grid; this places one
        // unchecked row.
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        addStandardInventorySlots(inventory, 8, 84);
    }

    public Container getContainer() {
        return dispenser;
    }

    @Override
    public boolean stillValid(Player player) {
        return dispenser.stillValid(player);
    }
}
