// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: a block entity holding a list of item stacks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Breaking the block drops no contents here, since preRemoveSideEffects is not overridden;
 * Minecraft's container block entity drops them.
 */
public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private Component name;
    private boolean locked;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    protected Component getDefaultName() {
        return Component.literal(getClass().getSimpleName());
    }

    protected AbstractContainerMenu createMenu(int containerId, Inventory inventory) {
        return null;
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        input.read("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC).ifPresent(value -> this.name = value);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.storeNullable("CustomName", net.minecraft.network.chat.ComponentSerialization.CODEC, name);
    }

    public Component getName() {
        return name != null ? name : getDefaultName();
    }

    public Component getDisplayName() {
        return getName();
    }

    public Component getCustomName() {
        return name;
    }

    public boolean hasCustomName() {
        return name != null;
    }

    public void setCustomName(Component name) {
        this.name = name;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Any lock here shuts out every player, and the lock is never loaded or saved; in Minecraft a
     * locked container opens for a player holding the matching key item.
     */
    public boolean canOpen(Player player) {
        return !locked;
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(containerId, inventory) : null;
    }

    public int getContainerSize() {
        return getItems().size();
    }

    public boolean isEmpty() {
        for (ItemStack stack : getItems()) {
            if (!stack.isEmpty()) return false;
        }
        return true;
    }

    /**
     * An out-of-range slot gives an empty stack here; Minecraft's list lookup throws.
     */
    public ItemStack getItem(int slot) {
        NonNullList<ItemStack> items = getItems();
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack removed = ContainerHelper.removeItem(getItems(), slot, count);
        if (!removed.isEmpty()) setChanged();
        return removed;
    }

    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(getItems(), slot);
    }

    /**
     * The stack is stored at its full count, whereas Minecraft trims it to the slot's maximum
     * stack size.
     */
    public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        setChanged();
    }

    public boolean stillValid(Player player) {
        return level != null && level.getBlockEntity(worldPosition) == this && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    public void clearContent() {
        getItems().clear();
    }

    public void startOpen(ContainerUser user) {
    }

    public void stopOpen(ContainerUser user) {
    }
}
