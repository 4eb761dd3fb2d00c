/*
 * Turns a validated decoration piece into a placeable block that has a horizontal facing and can
 * be waterlogged. The constructor rotates the piece's north-authored boxes once, producing one
 * shape per horizontal facing, and caches them. getShape only looks up the state's facing, while
 * rotate and mirror change just the facing, so the matching cached shape follows. Placement takes
 * the facing from the player and the waterlogging from the fluid already at the target.
 */
package dev.braritec.rpg.industry.living;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class LivingDecorBlock extends Block implements SimpleWaterloggedBlock {
    public final LivingDecorCatalog.Piece definition;
    /**
     * Measured once from the north shape and returned unchanged by physicalVolume.
     */
    private final float physicalVolume;
    /**
     * Holds one optimized shape per horizontal facing, filled in the constructor and read by
     * getShape.
     */
    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public LivingDecorBlock(LivingDecorCatalog.Piece piece,
                            BlockBehaviour.Properties props) {
        super(props);
        this.definition = piece;
        // Facing north and dry is the default, matching the orientation the boxes are authored in.
        this.registerDefaultState(this.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                .setValue(BlockStateProperties.WATERLOGGED, false));
        // Plane.HORIZONTAL yields only north, south, west and east, so the map ends with exactly
        // four entries.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            VoxelShape shape = Shapes.empty();
            for (List<Double> b : piece.boxes()) {
                // Stored shapes use north orientation. Convert the horizontal plane
                // without moving the authored vertical extents.
                double x1 = b.get(0);
                double z1 = b.get(2);
                double x2 = b.get(3);
                double z2 = b.get(5);
                // Each case is a turn about the block centre in 0 to 16 pixel units. For a north
                // box x 2..6, z 0..4, south gives x 10..14, z 12..16, west gives x 0..4, z 10..14,
                // and east gives x 12..16, z 2..6. Each min stays below its max because the bounds
                // swap along with the subtraction.
                double[] p =
                        switch (d) {
                            default -> new double[]{x1, z1, x2, z2};
                            case SOUTH -> new double[]{16 - x2, 16 - z2,
                                    16 - x1, 16 - z1};
                            case WEST -> new double[]{z1, 16 - x2,
                                    z2, 16 - x1};
                            case EAST -> new double[]{16 - z2, x1,
                                    16 - z1, x2};
                        };
                // Block.box takes pixel units, and the y bounds b.get(1) and b.get(4) pass through
                // untouched.
                shape = Shapes.or(shape, Block.box(p[0], b.get(1), p[1],
                        p[2], b.get(4), p[3]));
            }
            shapes.put(d, shape.optimize());
        }
        physicalVolume = LivingArenaFixtures.volume(shapes.get(Direction.NORTH));
    }

    public float physicalVolume() {
        return physicalVolume;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block,
            BlockState> builder) {
        builder.add(BlockStateProperties.HORIZONTAL_FACING,
                BlockStateProperties.WATERLOGGED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placing player and starts waterlogged when the target
        // already holds a water source; flowing water is not kept as a source.
        return defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING,
                        context.getHorizontalDirection().getOpposite())
                .setValue(BlockStateProperties.WATERLOGGED,
                        context.getLevel().getFluidState(
                                context.getClickedPos()).getType() == Fluids.WATER);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level,
                                  BlockPos pos, CollisionContext context) {
        // Every facing the state can carry has a cached entry, so the empty fallback is not
        // reached for this block's own states.
        return shapes.getOrDefault(state.getValue(
                BlockStateProperties.HORIZONTAL_FACING), Shapes.empty());
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // getSource(false) is a non-falling water source, and dry states defer to the parent.
        return state.getValue(BlockStateProperties.WATERLOGGED)
                ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected BlockState updateShape(BlockState blockState,
                                     LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbourPos,
                                     BlockState neighbourState, RandomSource random) {
        // While waterlogged, every neighbour update schedules a water tick here so the contained
        // water keeps flowing like ordinary water.
        if (blockState.getValue(BlockStateProperties.WATERLOGGED))
            ticks.scheduleTick(pos, Fluids.WATER,
                    Fluids.WATER.getTickDelay(level));
        return super.updateShape(blockState, level, ticks, pos, direction,
                neighbourPos, neighbourState, random);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Only the facing changes; getShape then picks the already rotated shape, so no geometry
        // is recomputed.
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                rotation.rotate(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                mirror.mirror(state.getValue(BlockStateProperties.HORIZONTAL_FACING)));
    }
}
