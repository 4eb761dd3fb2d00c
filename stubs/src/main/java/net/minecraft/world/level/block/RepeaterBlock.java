// Stand-in for Minecraft's net.minecraft.world.level.block.RepeaterBlock: the repeater.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RepeaterBlock extends DiodeBlock {
    public static final IntegerProperty DELAY = IntegerProperty.create("delay", 1, 4);
    public static final BooleanProperty LOCKED = BooleanProperty.create("locked");

    public RepeaterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().trySetValue(DELAY, 1));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(DELAY, LOCKED);
    }
}
