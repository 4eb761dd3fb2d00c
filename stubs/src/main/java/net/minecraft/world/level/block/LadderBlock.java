// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: a ladder.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LadderBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    public LadderBlock(BlockBehaviour.Properties properties) {
        // No default state is registered here, unlike Minecraft, whose ladder starts facing north
        // and not waterlogged.
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // getFluidState is not overridden here, so a ladder with WATERLOGGED true still holds no
        // water, unlike in Minecraft.
        builder.add(FACING, WATERLOGGED);
    }

    /** A ladder is a board three pixels thick against the side it hangs on (the side opposite its facing). */
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 3.0);
            case WEST -> Block.box(13.0, 0.0, 0.0, 16.0, 16.0, 16.0);
            case EAST -> Block.box(0.0, 0.0, 0.0, 3.0, 16.0, 16.0);
            default -> Block.box(0.0, 0.0, 13.0, 16.0, 16.0, 16.0);
        };
    }
}
