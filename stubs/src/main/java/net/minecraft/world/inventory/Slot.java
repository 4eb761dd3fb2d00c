// Stand-in for Minecraft's net.minecraft.world.inventory.Slot: one menu slot over a container index.
package net.minecraft.world.inventory;

import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot {
    private final int slot;
    public final Container container;
    public int index;
    public final int x;
    public final int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void setByPlayer(ItemStack stack) {
        set(stack);
    }

    public void setByPlayer(ItemStack stack, ItemStack previous) {
        set(stack);
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
        setChanged();
    }

    public void setChanged() {
        container.setChanged();
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    public int getMaxStackSize() {
        return container.getMaxStackSize();
    }

    public int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    public ItemStack remove(int amount) {
        return container.removeItem(slot, amount);
    }

    public void onTake(Player player, ItemStack stack) {
        setChanged();
    }

    /**
     * Empty here; Minecraft passes the count gained to an overload that result slots use to count
     * crafted items.
     */
    public void onQuickCraft(ItemStack before, ItemStack after) {
    }

    public boolean isActive() {
        return true;
    }

    public boolean isFake() {
        return false;
    }

    public int getContainerSlot() {
        return slot;
    }

    public Optional<ItemStack> tryRemove(int count, int max, Player player) {
        // Partial takes are allowed here; Minecraft refuses taking less than the whole stack from
        // a slot that would not accept it back, such as a result slot.
        if (!mayPickup(player) || !hasItem()) return Optional.empty();
        ItemStack taken = remove(Math.min(count, max));
        return taken.isEmpty() ? Optional.empty() : Optional.of(taken);
    }

    public ItemStack safeTake(int count, int max, Player player) {
        Optional<ItemStack> taken = tryRemove(count, max, player);
        taken.ifPresent(s -> onTake(player, s));
        return taken.orElse(ItemStack.EMPTY);
    }

    public ItemStack safeInsert(ItemStack stack) {
        return safeInsert(stack, stack.getCount());
    }

    public ItemStack safeInsert(ItemStack stack, int max) {
        if (stack.isEmpty() || !mayPlace(stack)) return stack;
        ItemStack here = getItem();
        int n = Math.min(Math.min(max, stack.getCount()), getMaxStackSize(stack) - here.getCount());
        if (n <= 0) return stack;
        if (here.isEmpty()) set(stack.split(n));
        else if (ItemStack.isSameItemSameComponents(here, stack)) {
            stack.shrink(n);
            here.grow(n);
            set(here);
        }
        return stack;
    }
}
