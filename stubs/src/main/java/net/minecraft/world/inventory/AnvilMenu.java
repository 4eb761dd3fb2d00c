// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: the anvil menu with its cost and item name.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class AnvilMenu extends ItemCombinerMenu {
    private final DataSlot cost = DataSlot.standalone();
    private int repairItemCountCost;
    private String itemName;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, inventory, access, new ItemCombinerMenuSlotDefinition(2));
        addDataSlot(cost);
    }

    public boolean setItemName(String name) {
        this.itemName = name;
        createResult();
        return true;
    }

    public String getItemName() {
        return itemName;
    }

    public int getCost() {
        return cost.get();
    }

    public void setMaximumCost(int value) {
        cost.set(value);
    }

    public int getRepairItemCountCost() {
        return repairItemCountCost;
    }
}
