/*
 * Defines the depot block: a barrel-like block that faces its placer, remembers the placing player
 * as owner, and hands all storage and town binding to ColonyDepotEntity. Removing it drops
 * contents through the container helper and then tells ColonyRuntime the depot at that position is
 * gone.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.IndustryCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Community depot block: opens the depot menu, or the town screen when sneaking, and feeds comparators. */
public final class ColonyDepotBlock extends Block implements EntityBlock {
    /**
     * Resolved through IndustryCatalog.id to form the block's registry key.
     */
    public static final String ID = "community_depot";

    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

    public ColonyDepotBlock() {
        // Barrel properties are copied; noOcclusion suits the shape, which is not a full cube, and
        // IMMOVEABLE stops pistons from pushing the depot and its stored contents.
        super(BlockBehaviour.Properties.ofFullCopy(Blocks.BARREL).noOcclusion()
                .setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(ID)))
                .strength(3.5f).pushReaction(PushReaction.IMMOVEABLE));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Units are sixteenths of a block: an inset body up to 14, a full top slab from 14 to 16,
        // a full base slab from 0 to 2 and four 2×2 corner posts. An 8×8 panel one unit deep sits
        // on the facing side; for EAST it spans x 15–16, y 4–12, z 4–12.
        VoxelShape body = Shapes.or(Block.box(1, 0, 1, 15, 14, 15),
                Block.box(0, 14, 0, 16, 16, 16), Block.box(0, 0, 0, 16, 2, 16));
        return Shapes.or(body,
                Block.box(0, 0, 0, 2, 14, 2), Block.box(0, 0, 14, 2, 14, 16),
                Block.box(14, 0, 0, 16, 14, 2), Block.box(14, 0, 14, 16, 14, 16),
                state.getValue(FACING).getAxis() == Direction.Axis.Z
                        ? Block.box(4, 4, state.getValue(FACING) == Direction.NORTH ? 0 : 15, 12, 12,
                        state.getValue(FACING) == Direction.NORTH ? 1 : 16)
                        : Block.box(state.getValue(FACING) == Direction.WEST ? 0 : 15, 4, 4,
                        state.getValue(FACING) == Direction.WEST ? 1 : 16, 12, 12));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is opposite the placer's horizontal direction, so the front panel faces the
        // player who placed it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation that the mirror gives for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ColonyDepotEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity who, ItemStack stack) {
        super.setPlacedBy(level, pos, state, who, stack);
        // Only players become owners, stored as UUID text; setChanged marks the entity so the
        // owner is saved.
        if (level.getBlockEntity(pos) instanceof ColonyDepotEntity depot && who instanceof Player) {
            depot.owner = who.getUUID().toString();
            depot.setChanged();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player who, BlockHitResult hit) {
        // Only the server opens anything, yet SUCCESS is still returned on the client. FAIL means
        // the depot entity refused this player; sneaking opens the town screen instead of the
        // menu.
        if (who instanceof ServerPlayer player && level.getBlockEntity(pos) instanceof ColonyDepotEntity depot) {
            if (!depot.stillValid(player)) return InteractionResult.FAIL;
            if (player.isShiftKeyDown()) ColonyRuntime.open(player, depot.town); else player.openMenu(depot);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction facing) {
        // Without a depot entity at the position the signal is 0.
        return level.getBlockEntity(pos) instanceof ColonyDepotEntity depot
                ? AbstractContainerMenu.getRedstoneSignalFromContainer(depot) : 0;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        // Neighbours are updated first, then ColonyRuntime is told the depot at this position was
        // removed.
        Containers.updateNeighboursAfterDestroy(state, level, pos);
        ColonyRuntime.removedDepot(level, pos);
    }
}
