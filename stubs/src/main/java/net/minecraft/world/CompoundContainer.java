// Stand-in for Minecraft's net.minecraft.world.CompoundContainer: two containers seen as one (a double chest).
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * getMaxStackSize, canPlaceItem, startOpen and stopOpen fall back to Container's defaults here,
 * where the game's class hands them to the two parts.
 */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container first, Container second) {
        this.container1 = first;
        this.container2 = second;
    }

    public boolean contains(Container container) {
        return container1 == container || container2 == container;
    }

    private Container part(int slot) {
        return slot >= container1.getContainerSize() ? container2 : container1;
    }

    private int index(int slot) {
        return slot >= container1.getContainerSize() ? slot - container1.getContainerSize() : slot;
    }

    @Override
    public int getContainerSize() {
        return container1.getContainerSize() + container2.getContainerSize();
    }

    @Override
    public boolean isEmpty() {
        return container1.isEmpty() && container2.isEmpty();
    }

    @Override
    public ItemStack getItem(int slot) {
        return part(slot).getItem(index(slot));
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        return part(slot).removeItem(index(slot), count);
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return part(slot).removeItemNoUpdate(index(slot));
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        part(slot).setItem(index(slot), stack);
    }

    @Override
    public void setChanged() {
        container1.setChanged();
        container2.setChanged();
    }

    @Override
    public boolean stillValid(Player player) {
        return container1.stillValid(player) && container2.stillValid(player);
    }

    @Override
    public void clearContent() {
        container1.clearContent();
        container2.clearContent();
    }
}
