// Stand-in for Minecraft's net.minecraft.world.inventory.BrewingStandMenu: the brewing stand menu over its five slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class BrewingStandMenu extends AbstractContainerMenu {
    private final Container brewingStand;
    private final ContainerData brewingStandData;

    public BrewingStandMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, new SimpleContainer(5), new SimpleContainerData(2));
    }

    public BrewingStandMenu(int containerId, Inventory inventory, Container brewingStand, ContainerData data) {
        super(MenuType.BREWING_STAND, containerId);
        this.brewingStand = brewingStand;
        this.brewingStandData = data;
        // Plain slots take any item here, unlike Minecraft, whose bottle slots take only potions
        // and bottles and whose fuel slot takes only blaze powder.
        addSlot(new Slot(brewingStand, 0, 56, 51));
        addSlot(new Slot(brewingStand, 1, 79, 58));
        addSlot(new Slot(brewingStand, 2, 102, 51));
        addSlot(new Slot(brewingStand, 3, 79, 17));
        addSlot(new Slot(brewingStand, 4, 17, 17));
        addDataSlots(data);
        addStandardInventorySlots(inventory, 8, 84);
    }

    public int getFuel() {
        return brewingStandData.get(1);
    }

    public int getBrewingTicks() {
        return brewingStandData.get(0);
    }

    @Override
    public boolean stillValid(Player player) {
        return brewingStand.stillValid(player);
    }
}
