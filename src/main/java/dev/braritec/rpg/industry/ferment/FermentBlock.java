/*
 * One block class serves both the maturation jar and the drying rack. It keeps a horizontal facing
 * and an active flag in its state, creates FermentEntity instances through FermentCatalog.factory
 * and leaves contents and rules to that entity. On the server, the ticker hands each block to
 * FermentRuntime.tick once per second. An empty-hand use opens FermentForms when the entity's
 * stillValid accepts the player. Comparators read progress over duration from the entity.
 */
package dev.braritec.rpg.industry.ferment;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class FermentBlock extends Block implements EntityBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * The vanilla lit property doubles as the active flag; this class only sets it, to false, in
     * the default state.
     */
    public static final BooleanProperty ACTIVE = BlockStateProperties.LIT;

    public FermentBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces the placing player: a player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is turned into the rotation the mirror applies to the current facing, so it
        // goes through rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The shape is inset one pixel on each horizontal side and takes the full height.
        return Block.box(1.0, 0.0, 1.0, 15.0, 16.0, 15.0);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        return false;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block goes through the mutable factory field, so replacing FermentCatalog.factory
        // changes which entity new blocks get.
        return FermentCatalog.factory.apply(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placer sets owner; any other placer leaves it null, which keeps
        // operationAllowed false. setChanged marks the entity dirty so the owner is saved.
        if (placer instanceof Player && level.getBlockEntity(pos) instanceof FermentEntity entity) {
            entity.owner = placer.getUUID();
            entity.setChanged();
        }
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // No ticker is returned on the client or for any other block entity type, so the lambda
        // only ever runs server side for the registered ferment type.
        return level.isClientSide() || type != FermentCatalog.type()
                ? null
                : (tickLevel, pos, tickState, entity) -> {
                    // Once per second, offset by position so jars do not all tick together.
                    if (tickLevel instanceof ServerLevel server
                            && Math.floorMod(server.getGameTime(), 20L) == Math.floorMod(pos.hashCode(), 20)) {
                        // Math.floorMod keeps the slot in 0..19 even for negative hashes: a hash
                        // of -3 gives 17, so that block runs when game time modulo 20 is 17.
                        FermentRuntime.tick(server, pos);
                    }
                };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Only the server side acts, and both sides report SUCCESS. A refused player sees the
        // recovery message while the entity is in recovery, and the denial message otherwise.
        if (player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof FermentEntity entity) {
            if (entity.stillValid(serverPlayer)) {
                FermentForms.open(serverPlayer, entity);
            } else {
                serverPlayer.sendOverlayMessage(FermentRuntime.text(entity.recovery ? "recovery" : "denied"));
            }
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        // Holding any item still falls through to useWithoutItem, so held items are never applied
        // to the block directly.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        // Notifies neighbours, including comparators, that the container is gone after removal.
        Containers.updateNeighboursAfterDestroy(state, level, pos);
    }

    @Override
    protected boolean hasAnalogOutputSignal(BlockState state) {
        return true;
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The value scales progress over duration with integer division: progress 1200 of 2400
        // gives 1200*15/2400 = 7. A missing entity or a zero duration gives 0, which also avoids
        // dividing by zero, and clamp keeps the result in 0..15.
        return level.getBlockEntity(pos) instanceof FermentEntity entity && entity.duration > 0
                ? Math.clamp(entity.progress * 15 / entity.duration, 0, 15)
                : 0;
    }
}
