/*
 * Block entity for the tiered chests: its inventory size and menu rows come from the
 * StorageChestTier of the block it sits on. It hooks the parent's viewer counting so that, on the
 * server, the FOREST_OPEN block state tracks whether anyone is viewing the chest, and clients get
 * the change through block updates.
 */
package dev.braritec.rpg.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class StorageChestBlockEntity extends ChestBlockEntity {
    public static final Identifier TYPE_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "storage_chest");

    public StorageChestBlockEntity(BlockPos pos, BlockState state) {
        super(type(), pos, state);
        // Replaces the inventory list with one built from getContainerSize, so the slot count
        // matches the tier and not the parent's default.
        setItems(NonNullList.withSize(getContainerSize(), ItemStack.EMPTY));
    }

    @SuppressWarnings("unchecked")
    public static BlockEntityType<StorageChestBlockEntity> type() {
        return (BlockEntityType<StorageChestBlockEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(TYPE_ID);
    }

    /**
     * Assumes the block is a StorageChestBlock; the type is registered only for those blocks.
     */
    public StorageChestTier tier() { return ((StorageChestBlock) getBlockState().getBlock()).tier(); }

    @Override protected void signalOpenCount(Level world, BlockPos pos, BlockState state, int before, int after) {
        super.signalOpenCount(world, pos, state, before, after);
        // after is the new viewer count, so the state switches to open when it rises from 0 to 1
        // and back to closed when it drops to 0.
        updateVisualOpen(after > 0);
    }

    @Override public void recheckOpen() {
        super.recheckOpen();
        // Recomputes the viewer count from the world, so a state that has drifted from it is set
        // right again.
        if (level != null) updateVisualOpen(getOpenCount(level, worldPosition) > 0);
    }

    // Mirrors the open state into the block state on the server side.
    private void updateVisualOpen(boolean open) {
        if (level == null || level.isClientSide()) return;
        BlockState state = level.getBlockState(worldPosition);
        if (state.getBlock() instanceof StorageChestBlock
                && state.getValue(StorageChestBlock.FOREST_OPEN) != open) {
            level.setBlock(worldPosition, state.setValue(StorageChestBlock.FOREST_OPEN, open), Block.UPDATE_CLIENTS);
        }
    }

    @Override public int getContainerSize() { return tier().slots(); }

    @Override protected Component getDefaultName() { return getBlockState().getBlock().getName(); }

    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new StorageChestMenu(id, inventory, this, tier().rows());
    }
}
