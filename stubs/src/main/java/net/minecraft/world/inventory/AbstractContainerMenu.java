// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: a menu keeping its slots, data slots and carried stack.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private ContainerSynchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot slot) {
        dataSlots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i));
    }

    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    protected static void checkContainerSize(Container container, int minSize) {
        if (container.getContainerSize() < minSize) throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minSize);
    }

    protected static void checkContainerDataCount(ContainerData data, int minCount) {
        if (data.getCount() < minCount) throw new IllegalArgumentException("Container data count " + data.getCount() + " is smaller than expected " + minCount);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public NonNullList<ItemStack> getItems() {
        NonNullList<ItemStack> out = NonNullList.create();
        for (Slot s : slots) out.add(s.getItem());
        return out;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public int getStateId() {
        return stateId;
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public void setData(int index, int value) {
        dataSlots.get(index).set(value);
    }

    /**
     * Always true here, while in the game each menu must define its own check.
     */
    public boolean stillValid(Player player) {
        return true;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).is(block) && player.isWithinBlockInteractionRange(pos, 4.0), true);
    }

    /**
     * Gives an empty stack, so quick move moves nothing unless a subclass overrides it, while in
     * the game each menu must define it.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    /**
     * Only quick move, pickup, swap and throw are handled; the game's dragging across slots,
     * creative cloning and picking up all of a kind do nothing here.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_MOVE) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (input == ContainerInput.PICKUP) {
            if (slotId < 0 || slotId >= slots.size()) {
                if (slotId == -999 && !carried.isEmpty()) {
                    player.drop(button == 0 ? carried : carried.split(1), true);
                    if (button == 0) carried = ItemStack.EMPTY;
                }
                return;
            }
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if (carried.isEmpty()) {
                if (!here.isEmpty() && slot.mayPickup(player)) {
                    int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    carried = slot.safeTake(n, Integer.MAX_VALUE, player);
                }
            } else if (slot.mayPlace(carried)) {
                if (here.isEmpty() || ItemStack.isSameItemSameComponents(here, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (slot.mayPickup(player) && carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = here;
                    slot.setByPlayer(carried);
                    carried = old;
                }
            }
            slot.setChanged();
        } else if (input == ContainerInput.SWAP) {
            if (slotId < 0 || slotId >= slots.size()) return;
            Inventory inventory = player.getInventory();
            Slot slot = slots.get(slotId);
            ItemStack fromInv = inventory.getItem(button);
            ItemStack here = slot.getItem();
            // Whole stacks trade places with no check of the button or the slot's stack size, and
            // no take hook runs, while the game moves only what the slot can hold.
            if (!fromInv.isEmpty() && !slot.mayPlace(fromInv) || !here.isEmpty() && !slot.mayPickup(player)) return;
            inventory.setItem(button, here);
            slot.setByPlayer(fromInv);
        } else if (input == ContainerInput.THROW) {
            if (slotId < 0 || slotId >= slots.size() || !carried.isEmpty()) return;
            Slot slot = slots.get(slotId);
            if (!slot.hasItem() || !slot.mayPickup(player)) return;
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            player.drop(thrown, true);
        }
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return true;
    }

    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int n = Math.min(stack.getCount(), max - here.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                        slot.setChanged();
                        moved = true;
                    }
                }
            }
        }
        // Every empty slot in range is filled until the stack runs out, while the game fills only
        // the first empty slot and leaves the rest in the stack.
        for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.setByPlayer(stack.split(n));
                slot.setChanged();
                moved = true;
            }
        }
        return moved;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void broadcastChanges() {
        for (int i = 0; i < dataSlots.size(); i++) {
            if (dataSlots.get(i).checkAndClearUpdateFlag() && synchronizer != null) synchronizer.sendDataChange(this, i, dataSlots.get(i).get());
        }
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (i < remoteSlots.size() && ItemStack.matches(remoteSlots.get(i), now)) continue;
            if (i < remoteSlots.size()) remoteSlots.set(i, now.copy());
            else remoteSlots.add(now.copy());
            synchronizer.sendSlotChange(this, i, now.copy());
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            synchronizer.sendCarriedChange(this, carried.copy());
        }
    }

    public void broadcastFullState() {
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        int[] data = new int[dataSlots.size()];
        for (int i = 0; i < data.length; i++) {
            dataSlots.get(i).checkAndClearUpdateFlag();
            data[i] = dataSlots.get(i).get();
        }
        if (synchronizer == null) return;
        remoteSlots.clear();
        for (Slot slot : slots) remoteSlots.add(slot.getItem().copy());
        remoteCarried = carried.copy();
        synchronizer.sendInitialData(this, remoteSlots.stream().map(ItemStack::copy).toList(), carried.copy(), data);
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            ItemStack stack = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    public static int getRedstoneSignalFromContainer(Container container) {
        if (container == null) return 0;
        float fill = 0.0F;
        boolean any = false;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (!s.isEmpty()) {
                fill += (float) s.getCount() / container.getMaxStackSize(s);
                any = true;
            }
        }
        if (container.getContainerSize() == 0) return 0;
        fill /= container.getContainerSize();
        return any ? (int) Math.floor(fill * 14.0F) + 1 : 0;
    }
}
