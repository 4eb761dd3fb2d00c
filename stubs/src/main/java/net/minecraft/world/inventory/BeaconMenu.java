// Stand-in for Minecraft's net.minecraft.world.inventory.BeaconMenu: the beacon menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class BeaconMenu extends AbstractContainerMenu {
    private final ContainerLevelAccess access;
    private final ContainerData beaconData;

    public BeaconMenu(int containerId, Container inventory) {
        this(containerId, inventory, new SimpleContainerData(3), ContainerLevelAccess.NULL);
    }

    public BeaconMenu(int containerId, Container inventory, ContainerData data, ContainerLevelAccess access) {
        super(MenuType.BEACON, containerId);
        this.access = access;
        this.beaconData = data;
        addSlot(new Slot(new SimpleContainer(1), 0, 136, 110));
        addDataSlots(data);
        addStandardInventorySlots(inventory, 36, 137);
    }

    public int getLevels() {
        return beaconData.get(0);
    }
}
