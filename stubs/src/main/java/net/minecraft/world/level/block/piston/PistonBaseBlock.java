// Stand-in for Minecraft's net.minecraft.world.level.block.piston.PistonBaseBlock: a piston or sticky piston, which extends when powered and retracts when not.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.SignalGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.PistonType;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.redstone.Orientation;

public class PistonBaseBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.FACING;
    public static final BooleanProperty EXTENDED = BlockStateProperties.EXTENDED;

    private final boolean isSticky;

    public PistonBaseBlock(boolean isSticky, BlockBehaviour.Properties properties) {
        super(properties);
        this.isSticky = isSticky;
        registerDefaultState(defaultBlockState().trySetValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, EXTENDED);
    }

    /** On the server, a piston placed or told of a neighbour's change checks its power. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && !level.isClientSide()) checkIfExtend(level, pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        if (!level.isClientSide()) checkIfExtend(level, pos, state);
    }

    /** A powered retracted piston that can push extends; an unpowered extended one retracts. */
    private void checkIfExtend(Level level, BlockPos pos, BlockState state) {
        Direction direction = state.getValue(FACING);
        boolean signal = getNeighborSignal(level, pos, direction);
        boolean extended = state.getValue(EXTENDED);
        // The event runs at once through the state here; Minecraft queues it as a block event,
        // which runs later in the tick and reaches clients.
        if (signal && !extended && new PistonStructureResolver(level, pos, direction, true).resolve()) state.triggerEvent(level, pos, 0, direction.get3DDataValue());
        else if (!signal && extended) state.triggerEvent(level, pos, 1, direction.get3DDataValue());
    }

    @Override
    protected boolean triggerEvent(BlockState state, Level level, BlockPos pos, int type, int data) {
        Direction direction = state.getValue(FACING);
        if (type == 0) {
            if (!moveBlocks(level, pos, direction, true)) return false;
            level.setBlock(pos, state.setValue(EXTENDED, true), Block.UPDATE_ALL | Block.UPDATE_MOVE_BY_PISTON);
            // No sound or game event marks the move here, unlike Minecraft.
            return true;
        }
        // A block still moving in front of a retracting piston lands at once.
        if (level.getBlockEntity(pos.relative(direction)) instanceof PistonMovingBlockEntity moving) moving.finalTick();
        if (isSticky) {
            if (!moveBlocks(level, pos, direction, false)) return false;
        } else {
            BlockPos head = pos.relative(direction);
            if (level.getBlockState(head).is(Blocks.PISTON_HEAD)) level.removeBlock(head, false);
        }
        level.setBlock(pos, state.setValue(EXTENDED, false), Block.UPDATE_ALL);
        return true;
    }

    private boolean getNeighborSignal(SignalGetter level, BlockPos pos, Direction facing) {
        for (Direction direction : Direction.values()) {
            if (direction != facing && level.hasSignal(pos.relative(direction), direction)) return true;
        }
        return level.hasNeighborSignal(pos.above());
    }

    public static boolean isPushable(BlockState state, Level level, BlockPos pos, Direction direction, boolean destroy, Direction pistonFacing) {
        if (!level.isInsideBuildHeight(pos) || !level.getWorldBorder().isWithinBounds(pos)) return false;
        if (state.isAir()) return true;
        if (state.getDestroySpeed(level, pos) < 0) return false;
        PushReaction reaction = state.getPistonPushReaction();
        if (reaction == PushReaction.BLOCK) return false;
        if (reaction == PushReaction.DESTROY) return destroy;
        // PUSH_ONLY blocks fall through to here and can be pulled, and nothing here refuses an
        // extended piston; Minecraft refuses both.
        return !state.hasBlockEntity();
    }

    private boolean moveBlocks(Level level, BlockPos pos, Direction direction, boolean extending) {
        BlockPos head = pos.relative(direction);
        if (!extending && level.getBlockState(head).is(Blocks.PISTON_HEAD)) level.setBlock(head, Blocks.AIR.defaultBlockState(), Block.UPDATE_NONE | Block.UPDATE_MOVE_BY_PISTON);
        PistonStructureResolver resolver = new PistonStructureResolver(level, pos, direction, extending);
        if (!resolver.resolve()) return false;
        for (BlockPos at : resolver.getToDestroy()) level.destroyBlock(at, true);
        List<BlockPos> toPush = resolver.getToPush();
        List<BlockState> moved = new ArrayList<>();
        for (BlockPos at : toPush) moved.add(level.getBlockState(at));
        for (BlockPos at : toPush) level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_MOVE_BY_PISTON);
        Direction push = resolver.getPushDirection();
        BlockState moving = Blocks.MOVING_PISTON.defaultBlockState();
        for (int i = toPush.size() - 1; i >= 0; i--) {
            BlockPos to = toPush.get(i).relative(push);
            // The moving block keeps its default state and sends no client update, and no
            // neighbours are told afterwards; Minecraft sets its facing, updates clients and
            // notifies neighbours of every moved and destroyed block.
            level.setBlock(to, moving, Block.UPDATE_MOVE_BY_PISTON);
            level.setBlockEntity(new PistonMovingBlockEntity(BlockEntityTypes.PISTON, to, moving, moved.get(i), direction, extending, false));
        }
        if (extending) {
            BlockState headState = Blocks.PISTON_HEAD.defaultBlockState().setValue(PistonHeadBlock.FACING, direction).setValue(PistonHeadBlock.TYPE, isSticky ? PistonType.STICKY : PistonType.DEFAULT);
            level.setBlock(head, moving, Block.UPDATE_MOVE_BY_PISTON);
            level.setBlockEntity(new PistonMovingBlockEntity(BlockEntityTypes.PISTON, head, moving, headState, direction, true, true));
        }
        return true;
    }
}
