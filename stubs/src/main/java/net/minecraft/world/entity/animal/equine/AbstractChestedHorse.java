// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.AbstractChestedHorse: a horse that can carry a chest.
package net.minecraft.world.entity.animal.equine;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class AbstractChestedHorse extends AbstractHorse {
    /**
     * This stub does not save it; the game does.
     */
    private boolean chest;

    protected AbstractChestedHorse(EntityType<? extends AbstractChestedHorse> type, Level level) {
        super(type, level);
    }

    public boolean hasChest() {
        return chest;
    }

    public void setChest(boolean chest) {
        this.chest = chest;
        // Each call starts an empty inventory, losing its items; the game copies them across.
        this.inventory = new SimpleContainer(getInventorySize());
    }

    @Override
    public int getInventorySize() {
        return hasChest() ? getInventoryColumns() * 3 : super.getInventorySize();
    }

    @Override
    public int getInventoryColumns() {
        return hasChest() ? 5 : 0;
    }

    @Override
    public SlotAccess getSlot(int slot) {
        if (slot != 499) return super.getSlot(slot);
        return new SlotAccess() {
            public ItemStack get() {
                return hasChest() ? new ItemStack(Items.CHEST) : ItemStack.EMPTY;
            }

            public boolean set(ItemStack stack) {
                if (stack.isEmpty()) setChest(false);
                else if (stack.is(Items.CHEST)) setChest(true);
                else return false;
                return true;
            }
        };
    }
}
