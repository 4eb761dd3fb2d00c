// Stand-in for Minecraft's net.minecraft.world.level.block.WeightedPressurePlateBlock: a pressure plate whose signal grows with the number of entities on it, up to its weight.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockSetType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class WeightedPressurePlateBlock extends BasePressurePlateBlock {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;

    private final int maxWeight;

    public WeightedPressurePlateBlock(int maxWeight, BlockSetType type, BlockBehaviour.Properties properties) {
        super(properties);
        this.maxWeight = maxWeight;
        registerDefaultState(defaultBlockState().setValue(POWER, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWER);
    }

    /** Entities of any kind on the plate, as a share of its weight, of the full signal (rounded up). */
    @Override
    protected int getSignalStrength(Level level, BlockPos pos) {
        int count = Math.min(maxWeight, getEntityCount(level, TOUCH_AABB.move(pos), Entity.class));
        return count == 0 ? 0 : (int) Math.ceil(count * 15.0 / maxWeight);
    }

    @Override
    protected int getSignalForState(BlockState state) {
        return state.getValue(POWER);
    }

    @Override
    protected BlockState setSignalForState(BlockState state, int signal) {
        return state.setValue(POWER, signal);
    }

    @Override
    protected int getPressedTime() {
        return 10;
    }
}
