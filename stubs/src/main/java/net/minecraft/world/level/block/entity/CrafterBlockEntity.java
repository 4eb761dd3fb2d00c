// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CrafterBlockEntity: a 9-slot crafter grid with disabled slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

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

    private final boolean[] disabled = new boolean[9];

    public void setSlotState(int slot, boolean enabled) {
        if (slot >= 0 && slot < disabled.length) disabled[slot] = !enabled;
        setChanged();
    }

    public boolean isSlotDisabled(int slot) {
        return slot >= 0 && slot < disabled.length && disabled[slot];
    }
}
