// Stand-in for Minecraft's net.minecraft.world.level.block.BaseRailBlock: a rail.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;

/**
 * Rail base whose placed state lies straight along the axis the player faces.
 */
public abstract class BaseRailBlock extends Block {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public BaseRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(WATERLOGGED);
    }

    /** Placed, a rail lies straight along the way the player faces. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        boolean eastWest = context.getHorizontalDirection().getAxis() == Direction.Axis.X;
        // Minecraft also sets WATERLOGGED from water at the spot; this stub keeps the default
        // state's value.
        return defaultBlockState().setValue(getShapeProperty(), eastWest ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
    }

    public Property<RailShape> getShapeProperty() {
        return BlockStateProperties.RAIL_SHAPE;
    }

    public static boolean isRail(Level level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof BaseRailBlock;
    }

    public static boolean isRail(BlockState state) {
        return state.getBlock() instanceof BaseRailBlock;
    }
}
