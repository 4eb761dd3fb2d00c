// Stand-in for Minecraft's net.minecraft.world.inventory.GrindstoneMenu: the grindstone menu.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GrindstoneMenu extends AbstractContainerMenu {
    private final Container resultSlots = new ResultContainer();
    final Container repairSlots = new SimpleContainer(2) {
        @Override
        public void setChanged() {
            super.setChanged();
            GrindstoneMenu.this.slotsChanged(this);
        }
    };
    private final ContainerLevelAccess access;

    public GrindstoneMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public GrindstoneMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.GRINDSTONE, containerId);
        this.access = access;
        addSlot(new Slot(repairSlots, 0, 49, 19) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.isDamageableItem() || stack.isEnchanted() || stack.has(DataComponents.STORED_ENCHANTMENTS);
            }
        });
        addSlot(new Slot(repairSlots, 1, 49, 40) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.isDamageableItem() || stack.isEnchanted() || stack.has(DataComponents.STORED_ENCHANTMENTS);
            }
        });
        addSlot(new Slot(resultSlots, 2, 129, 34) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public void onTake(Player player, ItemStack stack) {
                // Taking the result grants no experience here; Minecraft drops experience for the
                // removed enchantments.
                repairSlots.setItem(0, ItemStack.EMPTY);
                repairSlots.setItem(1, ItemStack.EMPTY);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == repairSlots) createResult();
    }

    private void createResult() {
        ItemStack first = repairSlots.getItem(0);
        ItemStack second = repairSlots.getItem(1);
        ItemStack result = ItemStack.EMPTY;
        // Only one filled input gives a result here, while Minecraft also merges two like
        // damageable items into a repaired one.
        if (first.isEmpty() != second.isEmpty()) {
            result = (first.isEmpty() ? second : first).copyWithCount(1);
            // Every enchantment is removed here, where Minecraft keeps curses.
            result.remove(DataComponents.ENCHANTMENTS);
            result.remove(DataComponents.STORED_ENCHANTMENTS);
        }
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < 3 ? !moveItemStackTo(stack, 3, slots.size(), true) : !moveItemStackTo(stack, 0, 2, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 2) slot.onTake(player, stack);
        return before;
    }

    @Override
    public boolean stillValid(Player player) {
        // Only distance is checked; Minecraft also requires the grindstone block to still be
        // there. Inputs are not returned on close either, unlike Minecraft.
        return access.evaluate((level, pos) -> player.isWithinBlockInteractionRange(pos, 4.0), true);
    }
}
