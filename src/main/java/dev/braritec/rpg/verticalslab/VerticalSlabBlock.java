/*
 * The vertical form of a slab: half a block standing on its edge. FACING names the horizontal half
 * that the slab fills (NORTH fills the north half), exactly as VerticalSlabPlacementRules.occupiedHalf
 * hands it to the placement mixin, and WATERLOGGED lets the open half hold a water source. The block
 * has no item of its own: it drops, and is picked as, the slab it was built from, and placing that
 * slab again against its open face merges both into the source's double slab (the merge itself is
 * done by SlabBlockVerticalPlacementMixin once canBeReplaced lets the click through).
 */
package dev.braritec.rpg.verticalslab;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class VerticalSlabBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    /**
     * One half-block box per filled side, in pixel units: the north half spans z 0..8, the south
     * half z 8..16, and likewise on the x axis for west and east.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.NORTH, Block.box(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, 8.0D));
        SHAPES.put(Direction.SOUTH, Block.box(0.0D, 0.0D, 8.0D, 16.0D, 16.0D, 16.0D));
        SHAPES.put(Direction.WEST, Block.box(0.0D, 0.0D, 0.0D, 8.0D, 16.0D, 16.0D));
        SHAPES.put(Direction.EAST, Block.box(8.0D, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D));
    }

    /**
     * The horizontal slab this block stands for; it supplies the item, the drops and the double
     * slab of a merge.
     */
    private final SlabBlock sourceSlab;

    public VerticalSlabBlock(SlabBlock sourceSlab, BlockBehaviour.Properties properties) {
        super(properties);
        this.sourceSlab = sourceSlab;
        registerDefaultState(defaultBlockState()
                .setValue(FACING, Direction.NORTH)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WATERLOGGED);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        // Light passes through the open half, as it does over a bottom slab.
        return true;
    }

    @Override
    protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
        // Only the source slab's own item may fill the open half.
        if (!context.getItemInHand().is(sourceSlab.asItem())) {
            return false;
        }
        // Clicking this block itself merges only through the inner face, the one opposite the
        // filled half; a click into this position from a neighbouring block always fills it.
        if (context.replacingClickedOnBlock()) {
            return VerticalSlabPlacementRules.canMerge(state.getValue(FACING), context.getClickedFace());
        }
        return true;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos, BlockState neighbourState,
                                     RandomSource random) {
        // Held water keeps flowing into neighbours like ordinary water.
        if (state.getValue(WATERLOGGED)) {
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, level, ticks, pos, direction, neighbourPos, neighbourState, random);
    }

    @Override
    protected boolean isPathfindable(BlockState state, PathComputationType type) {
        // Water paths may cross a waterlogged slab; land and air paths treat it as solid.
        return type == PathComputationType.WATER && state.getValue(WATERLOGGED);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
        // The vertical block drops what one source slab drops, read from the source's own loot
        // table; the state parameter is put back afterwards for the shared builder.
        BlockState slab = sourceSlab.defaultBlockState();
        List<ItemStack> drops = slab.getDrops(builder.withParameter(LootContextParams.BLOCK_STATE, slab));
        builder.withParameter(LootContextParams.BLOCK_STATE, state);
        return drops;
    }

    @Override
    protected ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData) {
        return new ItemStack(sourceSlab);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)));
    }
}
