// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's slots: 36 main slots, armour and offhand, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    /**
     * Armour and offhand live in this inventory's own array, apart from the player's equipment,
     * whereas Minecraft's inventory is built over the player's shared equipment.
     */
    private final ItemStack[] equipment = new ItemStack[] {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public static boolean isUsableForCrafting(ItemStack stack) {
        return !stack.isDamaged() && !stack.isEnchanted() && !stack.has(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        // A slot outside 0 to 8 is silently ignored here, unlike Minecraft, which throws
        // IllegalArgumentException.
        if (isHotbarSlot(slot)) this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public List<ItemStack> getNonEquipmentItems() {
        return items;
    }

    ItemStack getEquipment(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getSelectedItem();
            case OFFHAND -> equipment[4];
            case FEET -> equipment[0];
            case LEGS -> equipment[1];
            case CHEST -> equipment[2];
            case HEAD -> equipment[3];
            default -> ItemStack.EMPTY;
        };
    }

    void setEquipment(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> items.set(selected, stack);
            case OFFHAND -> equipment[4] = stack;
            case FEET -> equipment[0] = stack;
            case LEGS -> equipment[1] = stack;
            case CHEST -> equipment[2] = stack;
            case HEAD -> equipment[3] = stack;
            default -> {
            }
        }
    }

    /** Each carried stack ticks in the player's inventory, an equipped one with its slot. */
    public void tick() {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (!stack.isEmpty()) stack.inventoryTick(player.level(), player, slot < INVENTORY_SIZE ? (slot == selected ? EquipmentSlot.MAINHAND : null) : equipmentSlot(slot - INVENTORY_SIZE));
        }
    }

    private static EquipmentSlot equipmentSlot(int index) {
        return new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND}[index];
    }

    public int getContainerSize() {
        return INVENTORY_SIZE + equipment.length;
    }

    public boolean isEmpty() {
        for (int i = 0; i < getContainerSize(); i++) if (!getItem(i).isEmpty()) return false;
        return true;
    }

    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < INVENTORY_SIZE) return items.get(slot);
        int e = slot - INVENTORY_SIZE;
        return e >= 0 && e < equipment.length ? equipment[e] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < INVENTORY_SIZE) items.set(slot, stack);
        else if (slot - INVENTORY_SIZE >= 0 && slot - INVENTORY_SIZE < equipment.length) equipment[slot - INVENTORY_SIZE] = stack;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(count);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        return taken;
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) {
                setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    public int getFreeSlot() {
        for (int i = 0; i < INVENTORY_SIZE; i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    public boolean add(ItemStack stack) {
        return add(-1, stack);
    }

    /**
     * Differs from Minecraft. Stacks merge into main slots from slot 0 and never prefer the
     * selected or offhand slot. A given slot that already holds the same item is refused rather
     * than topped up. A player with infinite materials gets no special case. The result is false
     * whenever anything is left over, while Minecraft's is true once any of the stack was placed.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) {
            if (!getItem(slot).isEmpty()) return false;
            setItem(slot, stack.copyAndClear());
            return true;
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack present = items.get(i);
            if (!present.isEmpty() && ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                present.grow(move);
                stack.shrink(move);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int move = Math.min(stack.getCount(), stack.getMaxStackSize());
            items.set(free, stack.split(move));
        }
        return true;
    }

    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack) && !stack.isEmpty() && player.level() instanceof net.minecraft.server.level.ServerLevel level) player.drop(stack, false);
    }

    public int countItem(Item item) {
        int count = 0;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    public boolean contains(java.util.function.Predicate<ItemStack> test) {
        for (int i = 0; i < getContainerSize(); i++) if (test.test(getItem(i))) return true;
        return false;
    }

    public void placeItemBackInInventory(ItemStack stack, net.minecraft.util.Prediction prediction) {
        placeItemBackInInventory(stack);
    }

    public boolean contains(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) if (ItemStack.isSameItemSameComponents(getItem(i), stack)) return true;
        return false;
    }

    public void dropAll() {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (!stack.isEmpty()) {
                player.drop(stack, true);
                setItem(i, ItemStack.EMPTY);
            }
        }
    }

    public void clearContent() {
        items.clear();
        java.util.Arrays.fill(equipment, ItemStack.EMPTY);
    }

    private int timesChanged;

    public void setChanged() {
        timesChanged++;
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    public boolean stillValid(Player player) {
        return player == this.player;
    }

    public void fillStackedContents(StackedItemContents contents) {
        for (ItemStack stack : items) contents.accountStack(stack);
    }
}
