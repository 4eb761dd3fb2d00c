// Stand-in for Minecraft's net.minecraft.world.level.block.BigDripleafBlock: big dripleaf.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Tilt;
import net.minecraft.world.level.redstone.Orientation;

/**
 * Big dripleaf with facing, waterlogging and tilt; a redstone signal levels a tilted leaf.
 */
public class BigDripleafBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final EnumProperty<Tilt> TILT = BlockStateProperties.TILT;

    public BigDripleafBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, WATERLOGGED);
        builder.add(TILT);
    }

    /** A redstone signal reaching the leaf levels it out again. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        // Minecraft's leaf skips this on the client; this stub runs it on both sides.
        if (level.hasNeighborSignal(pos) && state.getValue(TILT) != Tilt.NONE) {
            level.setBlock(pos, state.setValue(TILT, Tilt.NONE), Block.UPDATE_CLIENTS);
        }
    }
}
