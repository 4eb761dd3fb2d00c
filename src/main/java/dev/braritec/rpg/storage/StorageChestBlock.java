/*
 * Defines the tiered chest block, which joins only with chests of the same block and opens a
 * StorageChestMenu sized from the whole container it resolves. getMenuProvider resolves the single
 * or double container and picks its title. The menu factory it returns calls canOpen each time a
 * player opens it, so both halves are checked for access and have their loot unpacked first. The
 * FOREST_OPEN state property is kept by StorageChestBlockEntity to show whether players are
 * viewing the chest.
 */
package dev.braritec.rpg.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class StorageChestBlock extends ChestBlock {
    public static final BooleanProperty FOREST_OPEN = BooleanProperty.create("forest_open");
    private final StorageChestTier tier;

    public StorageChestBlock(StorageChestTier tier, Properties properties) {
        // The block entity type is passed as a method reference, so the registry lookup in
        // StorageChestBlockEntity.type runs only when it is needed; the type is registered after
        // the blocks exist.
        super(StorageChestBlockEntity::type, SoundEvents.CHEST_OPEN, SoundEvents.CHEST_CLOSE, properties);
        this.tier = tier;
        registerDefaultState(defaultBlockState().setValue(FOREST_OPEN, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FOREST_OPEN must be added here so that the constructor's setValue on the default state
        // finds the property.
        super.createBlockStateDefinition(builder); builder.add(FOREST_OPEN);
    }
    public StorageChestTier tier() { return tier; }
    /**
     * Joining only with the same block keeps different tiers, and vanilla chests, from merging
     * into one double chest.
     */
    @Override public boolean chestCanConnectTo(BlockState state) { return state.is(this); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new StorageChestBlockEntity(pos, state); }

    @Override protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        // Passing false keeps the vanilla checks for blocked chests, so a blocked or missing chest
        // gives null and no menu opens.
        Container container = ChestBlock.getContainer(this, state, level, pos, false);
        if (container == null) return null;
        // Starts with this half's title, then takes the other half's custom name when only that
        // half of a double chest has one.
        Component name = level.getBlockEntity(pos) instanceof StorageChestBlockEntity chest ? chest.getDisplayName() : getName();
        if (level.getBlockEntity(pos) instanceof StorageChestBlockEntity first
                && (!first.hasCustomName() && state.getValue(TYPE) != ChestType.SINGLE)
                && level.getBlockEntity(ChestBlock.getConnectedBlockPos(pos, state)) instanceof StorageChestBlockEntity second
                && second.hasCustomName()) {
            name = second.getDisplayName();
        }
        return new SimpleMenuProvider((id, inventory, player) -> {
            if (!canOpen(level, pos, state, player)) return null;
            // The row count comes from the whole container, so a double IRON chest (2 × 54 slots)
            // opens with 108 / 9 = 12 rows.
            return new StorageChestMenu(id, inventory, container, container.getContainerSize() / 9);
        }, name);
    }

    private boolean canOpen(Level level, BlockPos pos, BlockState state, Player player) {
        // Both halves of a double chest must accept the player; one refusal blocks the whole menu.
        if (!(level.getBlockEntity(pos) instanceof StorageChestBlockEntity first && first.canOpen(player))) return false;
        if (state.getValue(TYPE) != ChestType.SINGLE) {
            BlockPos other = ChestBlock.getConnectedBlockPos(pos, state);
            if (!(level.getBlockEntity(other) instanceof StorageChestBlockEntity second && second.canOpen(player))) return false;
        }
        // Loot is unpacked only after every access check passes, and for both halves, so neither
        // half opens with its loot still unfilled.
        first.unpackLootTable(player);
        if (state.getValue(TYPE) != ChestType.SINGLE && level.getBlockEntity(ChestBlock.getConnectedBlockPos(pos, state)) instanceof StorageChestBlockEntity second) {
            second.unpackLootTable(player);
        }
        return true;
    }
}
