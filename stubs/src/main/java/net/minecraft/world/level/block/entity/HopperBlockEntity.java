// Stand-in for Minecraft's net.minecraft.world.level.block.entity.HopperBlockEntity: a 5-slot hopper inventory that moves items each tick it may.
package net.minecraft.world.level.block.entity;

import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class HopperBlockEntity extends RandomizableContainerBlockEntity implements Hopper {
    private NonNullList<ItemStack> items = NonNullList.withSize(5, ItemStack.EMPTY);
    private int cooldownTime;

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

    /** An enabled hopper off its cooldown tries to move items; one that moved some waits 8 ticks. */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldownTime > 0 || !state.getValueOrElse(HopperBlock.ENABLED, true)) return;
        hopper.cooldownTime = 0;
        if (tryMoveItems(level, pos, state, hopper, () -> suckInItems(level, hopper))) hopper.cooldownTime = 8;
    }

    /** Pushes one item into the container it faces, then, unless full, sucks in through the supplier. */
    private static boolean tryMoveItems(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper, BooleanSupplier suck) {
        boolean moved = false;
        Container target = getAttachedContainer(level, pos, hopper);
        for (int slot = 0; target != null && !moved && slot < hopper.getContainerSize(); slot++) {
            ItemStack stack = hopper.getItem(slot);
            if (!stack.isEmpty() && addItem(hopper, target, stack.copyWithCount(1), null).isEmpty()) {
                stack.shrink(1);
                moved = true;
            }
        }
        boolean full = true;
        for (int slot = 0; slot < hopper.getContainerSize(); slot++) {
            ItemStack stack = hopper.getItem(slot);
            if (stack.getCount() < stack.getMaxStackSize()) full = false;
        }
        if (!full) moved |= suck.getAsBoolean();
        if (moved) {
            hopper.setChanged();
            if (target != null) target.setChanged();
        }
        return moved;
    }

    /** Takes one item from the container above, or, with none there, the loose items lying in the box over the hopper. */
    private static boolean suckInItems(Level level, Hopper hopper) {
        BlockPos above = BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ());
        Container source = getSourceContainer(level, hopper, above, level.getBlockState(above));
        if (source != null) {
            for (int slot = 0; slot < source.getContainerSize(); slot++) {
                ItemStack stack = source.getItem(slot);
                if (!stack.isEmpty() && source.canTakeItem(hopper, slot, stack) && addItem(source, hopper, stack.copyWithCount(1), null).isEmpty()) {
                    stack.shrink(1);
                    source.setChanged();
                    return true;
                }
            }
            return false;
        }
        // Loose items are picked up even under a solid block in this stub; Minecraft skips them
        // when a full collision block sits above a grid-aligned hopper.
        AABB box = new AABB(hopper.getLevelX() - 0.5, hopper.getLevelY() - 0.5 + 11.0 / 16.0, hopper.getLevelZ() - 0.5, hopper.getLevelX() + 0.5, hopper.getLevelY() + 1.5, hopper.getLevelZ() + 0.5);
        for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, box, ItemEntity::isAlive)) {
            if (addItem(hopper, item)) return true;
        }
        return false;
    }

    private static Container getSourceContainer(Level level, Hopper hopper, BlockPos pos, BlockState state) {
        return getContainerAt(level, BlockPos.containing(hopper.getLevelX(), hopper.getLevelY() + 1.0, hopper.getLevelZ()));
    }

    private static Container getAttachedContainer(Level level, BlockPos pos, HopperBlockEntity hopper) {
        Direction facing = hopper.getBlockState().getValueOrElse(HopperBlock.FACING, Direction.DOWN);
        return getContainerAt(level, pos.relative(facing));
    }

    /** The container at a place: its block's, else a container entity there (a chest minecart on a rail), one of them at random. */
    private static Container getContainerAt(Level level, BlockPos pos) {
        // Only the block entity is asked in this stub; Minecraft first asks blocks such as the
        // composter for their container and joins both halves of a double chest.
        if (level.getBlockEntity(pos) instanceof Container container) return container;
        java.util.List<net.minecraft.world.entity.Entity> entities = level.getEntities((net.minecraft.world.entity.Entity) null, new AABB(pos),
                entity -> entity instanceof Container && entity.isAlive());
        return entities.isEmpty() ? null : (Container) entities.get(level.getRandom().nextInt(entities.size()));
    }

    /** Moves as much of the stack as fits into the destination's slots; returns what is left. */
    public static ItemStack addItem(Container source, Container destination, ItemStack stack, Direction direction) {
        for (int slot = 0; slot < destination.getContainerSize() && !stack.isEmpty(); slot++) {
            if (!canPlaceItemInContainer(destination, stack, slot, direction)) continue;
            ItemStack present = destination.getItem(slot);
            // A receiving hopper's cooldown is left alone in this stub, while Minecraft puts a
            // hopper that was empty onto cooldown when items arrive.
            if (present.isEmpty()) {
                destination.setItem(slot, stack.copy());
                stack = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(present, stack)) {
                int moved = Math.min(stack.getCount(), present.getMaxStackSize() - present.getCount());
                present.grow(moved);
                stack.shrink(moved);
            }
        }
        return stack;
    }

    private static boolean canPlaceItemInContainer(Container container, ItemStack stack, int slot, Direction direction) {
        // The direction is ignored in this stub; Minecraft also asks a WorldlyContainer whether
        // the item may enter through that face.
        return container.canPlaceItem(slot, stack);
    }

    /** Takes what fits of a loose item entity into the container; the entity keeps the rest or is discarded. */
    public static boolean addItem(Container container, ItemEntity item) {
        ItemStack before = item.getItem().copy();
        ItemStack rest = addItem(null, container, item.getItem().copy(), null);
        if (rest.isEmpty()) item.discard();
        else item.setItem(rest);
        return rest.getCount() < before.getCount();
    }
}
