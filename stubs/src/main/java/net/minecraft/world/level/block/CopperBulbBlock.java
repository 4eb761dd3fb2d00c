// Stand-in for Minecraft's net.minecraft.world.level.block.CopperBulbBlock: a copper bulb.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CopperBulbBlock extends Block {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public CopperBulbBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWERED, LIT);
    }

    /** On the server, the bulb checks its power when placed or a neighbour changes. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(state.getBlock()) && level instanceof ServerLevel server) checkAndFlip(state, server, pos);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
        if (level instanceof ServerLevel server) checkAndFlip(state, server, pos);
    }

    public void checkAndFlip(BlockState state, ServerLevel level, BlockPos pos) {
        boolean powered = level.hasNeighborSignal(pos);
        if (powered == state.getValue(POWERED)) return;
        BlockState next = state.setValue(POWERED, powered);
        if (powered) next = next.setValue(LIT, !state.getValue(LIT));
        // The game plays a turn-on or turn-off sound as the bulb flips; this stub plays none.
        level.setBlock(pos, next, Block.UPDATE_ALL);
    }

    @Override
    protected int getAnalogOutputSignal(BlockState state, Level level, BlockPos pos, Direction direction) {
        // The game's bulb gives comparators 15 while lit and 0 while unlit; this stub leaves the
        // output to Block with no look at LIT.
        return super.getAnalogOutputSignal(state, level, pos, direction);
    }
}
