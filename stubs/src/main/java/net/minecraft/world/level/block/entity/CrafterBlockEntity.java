// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: a 9-slot crafter grid with disabled slots, and its menu.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class CrafterBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);

    public CrafterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected net.minecraft.network.chat.Component getDefaultName() {
        return net.minecraft.network.chat.Component.translatable("container.crafter");
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return new net.minecraft.world.inventory.CrafterMenu(containerId, inventory, this);
    }

    /** A slot toggled off takes nothing (from a hopper or a player). */
    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Only the disabled flag is checked in this stub; Minecraft's crafter also refuses a full
        // slot, or a slot when another holds a smaller stack of that item, so hopper input spreads
        // evenly.
        return !isSlotDisabled(slot);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
        java.util.Arrays.fill(disabled, false);
        for (int slot : input.getIntArray("disabled_slots").orElse(new int[0])) if (slot >= 0 && slot < disabled.length) disabled[slot] = true;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
        output.putIntArray("disabled_slots", java.util.stream.IntStream.range(0, disabled.length).filter(this::isSlotDisabled).toArray());
    }

    private final boolean[] disabled = new boolean[9];

    public void setSlotState(int slot, boolean enabled) {
        if (slot >= 0 && slot < disabled.length) disabled[slot] = !enabled;
        setChanged();
    }

    public boolean isSlotDisabled(int slot) {
        return slot >= 0 && slot < disabled.length && disabled[slot];
    }
}
