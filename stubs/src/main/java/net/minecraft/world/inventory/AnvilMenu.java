// Stand-in for Minecraft's net.minecraft.world.inventory.AnvilMenu: the anvil menu with its cost and item name.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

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

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return hasStack && (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get());
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        if (!player.hasInfiniteMaterials()) player.giveExperienceLevels(-cost.get());
        inputSlots.setItem(0, ItemStack.EMPTY);
        ItemStack material = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && material.getCount() > repairItemCountCost) {
            material.shrink(repairItemCountCost);
            inputSlots.setItem(1, material);
        } else {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
        cost.set(0);
        access.execute((level, pos) -> {
            if (!player.hasInfiniteMaterials() && level.getRandom().nextFloat() < 0.12F) level.removeBlock(pos, false);
        });
    }

    @Override
    public void createResult() {
        ItemStack input = inputSlots.getItem(0);
        repairItemCountCost = 0;
        if (input.isEmpty() || itemName == null || itemName.isBlank() || itemName.equals(input.getHoverName().getString())) {
            resultSlots.setItem(0, ItemStack.EMPTY);
            cost.set(0);
            return;
        }
        ItemStack result = input.copy();
        result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
        cost.set(input.getOrDefault(DataComponents.REPAIR_COST, 0) + 1);
        if (cost.get() >= 40 && !player.hasInfiniteMaterials()) result = ItemStack.EMPTY;
        resultSlots.setItem(0, result);
        broadcastChanges();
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
