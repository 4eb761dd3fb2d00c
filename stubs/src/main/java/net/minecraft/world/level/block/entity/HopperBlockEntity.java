// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: a 5-slot hopper inventory.
package net.minecraft.world.level.block.entity;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class HopperBlockEntity extends RandomizableContainerBlockEntity implements Hopper {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);

    public HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return new net.minecraft.world.inventory.HopperMenu(containerId, inventory, this);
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

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityTypes.HOPPER, pos, state);
    }

    @Override
    public double getLevelX() {
        return worldPosition.getX() + 0.5;
    }

    @Override
    public double getLevelY() {
        return worldPosition.getY() + 0.5;
    }

    @Override
    public double getLevelZ() {
        return worldPosition.getZ() + 0.5;
    }

    @Override
    public boolean isGridAligned() {
        return true;
    }

    private static boolean tryMoveItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper, BooleanSupplier suck) {
        boolean moved = false;
        Container target = getAttachedContainer(level, pos, hopper);
        for (int slot = 0; target != null && !moved && slot < hopper.getContainerSize(); slot++) {
            ItemStack stack = hopper.getItem(slot);
            if (!stack.isEmpty() && insertOne(target, stack)) {
                stack.shrink(1);
                moved = true;
            }
        }
        Container source = suck.getAsBoolean() ? getSourceContainer(level, hopper, pos, state) : null;
        for (int slot = 0; source != null && slot < source.getContainerSize(); slot++) {
            ItemStack stack = source.getItem(slot);
            if (!stack.isEmpty() && insertOne(hopper, stack)) {
                stack.shrink(1);
                source.setChanged();
                moved = true;
                break;
            }
        }
        if (moved) {
            hopper.setChanged();
            if (target != null) target.setChanged();
        }
        return moved;
    }

    private static boolean insertOne(Container container, ItemStack stack) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack present = container.getItem(slot);
            if (present.isEmpty()) {
                container.setItem(slot, stack.copyWithCount(1));
                return true;
            }
            if (ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) {
                present.grow(1);
                return true;
            }
        }
        return false;
    }

    private static Container getSourceContainer(Level level, Hopper hopper, BlockPos pos, BlockState state) {
        return level.getBlockEntity(BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ())) instanceof Container container ? container : null;
    }

    private static Container getAttachedContainer(Level level, BlockPos pos, HopperBlockEntity hopper) {
        Direction facing = hopper.getBlockState().getValueOrElse(HopperBlock.FACING, Direction.DOWN);
        return level.getBlockEntity(pos.relative(facing)) instanceof Container container ? container : null;
    }
}
