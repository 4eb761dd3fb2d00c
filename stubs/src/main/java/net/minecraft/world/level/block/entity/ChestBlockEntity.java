// Stand-in for Minecraft's net.minecraft.world.level.block.entity.ChestBlockEntity: a 27-slot chest inventory with its viewer count.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);

    public ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, this);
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
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        this.items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(input, items);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ContainerHelper.saveAllItems(output, items);
    }

    private int openCount;

    /**
     * Empty in this stub, so no block event reaches clients; in Minecraft this sends the new
     * viewer count so the lid animates.
     */
    protected void signalOpenCount(Level level, BlockPos pos, BlockState state, int before, int after) {
    }

    public void recheckOpen() {
    }

    @Override
    public void startOpen(ContainerUser user) {
        int before = openCount++;
        if (level != null) signalOpenCount(level, worldPosition, getBlockState(), before, openCount);
    }

    @Override
    public void stopOpen(ContainerUser user) {
        if (openCount == 0) return;
        int before = openCount--;
        if (level != null) signalOpenCount(level, worldPosition, getBlockState(), before, openCount);
    }

    /**
     * Jumps between shut and open in this stub, where Minecraft eases the lid between ticks using
     * partialTick.
     */
    public float getOpenNess(float partialTick) {
        return openCount > 0 ? 1.0F : 0.0F;
    }

    public static int getOpenCount(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof ChestBlockEntity chest ? chest.openCount : 0;
    }
}
