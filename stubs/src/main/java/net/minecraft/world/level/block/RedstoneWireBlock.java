// Stand-in for Minecraft's net.minecraft.world.level.block.RedstoneWireBlock: redstone dust, whose power follows its neighbours'.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.level.redstone.RedstoneWireEvaluator;

/**
 * Only POWER is defined here; Minecraft's wire also has a connection property for each horizontal
 * side.
 */
public class RedstoneWireBlock extends Block {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    private final RedstoneWireEvaluator evaluator = new RedstoneWireEvaluator(this) {
    };

    public RedstoneWireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        if (!oldState.is(this) && !level.isClientSide()) evaluator.updatePowerStrength(level, pos, state, null, true);
    }

    /** A neighbour changed: the wire works out its power again. */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor, Orientation orientation, boolean movedByPiston) {
        // Unlike Minecraft, wire that loses its support is not dropped here; it only works out its
        // power again.
        if (!level.isClientSide()) evaluator.updatePowerStrength(level, pos, state, orientation, false);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWER);
    }
}
