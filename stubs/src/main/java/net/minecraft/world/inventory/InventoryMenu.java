// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: the player's own inventory menu with its 2x2 grid.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class InventoryMenu extends AbstractCraftingMenu {
    public final boolean active;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0, 2, 2);
        this.active = active;
        this.owner = owner;
        addResultSlot(owner, 154, 28);
        addCraftingGridSlots(98, 18);
        // These armor slots accept any item; Minecraft's take only gear for that equipment slot.
        for (int i = 0; i < 4; i++) addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
