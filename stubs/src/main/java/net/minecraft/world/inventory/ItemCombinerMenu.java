// Stand-in for Minecraft's net.minecraft.world.inventory.ItemCombinerMenu: a menu combining input slots into one result (anvil, smithing).
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ItemCombinerMenu extends AbstractContainerMenu {
    protected final ContainerLevelAccess access;
    protected final Player player;
    protected final Container inputSlots;
    protected final ResultContainer resultSlots = new ResultContainer();
    private final int resultSlot;

    public ItemCombinerMenu(MenuType<?> type, int containerId, Inventory inventory, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) {
        super(type, containerId);
        this.access = access;
        this.player = inventory.player;
        this.inputSlots = new SimpleContainer(slots.getNumOfInputSlots()) {
            @Override
            public void setChanged() {
                super.setChanged();
                slotsChanged(this);
            }
        };
        for (int i = 0; i < slots.getNumOfInputSlots(); i++) addSlot(new Slot(inputSlots, i, 27 + i * 49, 47));
        this.resultSlot = slots.getResultSlotIndex();
        addSlot(new Slot(resultSlots, 0, 134, 47) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }

            @Override
            public boolean mayPickup(Player p) {
                return ItemCombinerMenu.this.mayPickup(p, hasItem());
            }

            @Override
            public void onTake(Player p, ItemStack stack) {
                ItemCombinerMenu.this.onTake(p, stack);
            }
        });
        addStandardInventorySlots(inventory, 8, 84);
    }

    /**
     * Empty here, so the result stays empty unless a subclass overrides it; in Minecraft this
     * method is abstract.
     */
    public void createResult() {
    }

    protected abstract boolean mayPickup(Player player, boolean hasStack);

    protected void onTake(Player player, ItemStack stack) {
    }

    /**
     * Accepts every block, so stillValid checks only distance unless overridden; in Minecraft each
     * subclass must supply this check.
     */
    protected boolean isValidBlock(BlockState state) {
        return true;
    }

    public int getResultSlot() {
        return resultSlot;
    }

    @Override
    public void slotsChanged(Container container) {
        super.slotsChanged(container);
        if (container == inputSlots) createResult();
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        access.execute((level, pos) -> clearContainer(player, inputSlots));
    }

    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> isValidBlock(level.getBlockState(pos)) && player.isWithinBlockInteractionRange(pos, 4.0), true);
    }
}
