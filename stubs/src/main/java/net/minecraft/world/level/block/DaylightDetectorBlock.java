// Stand-in for Minecraft's net.minecraft.world.level.block.DaylightDetectorBlock: the daylight detector.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class DaylightDetectorBlock extends BaseEntityBlock {
    public static final IntegerProperty POWER = BlockStateProperties.POWER;
    public static final BooleanProperty INVERTED = BooleanProperty.create("inverted");

    public DaylightDetectorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(POWER, INVERTED);
    }

    private static void updateSignalStrength(BlockState state, Level level, BlockPos pos) {
        // The game grades power from 0 to 15 by sky light and the sun's angle; this stub gives
        // only 15 or 0.
        int power = level.isBrightOutside() ? 15 : 0;
        if (state.getValue(INVERTED)) power = 15 - power;
        if (state.getValue(POWER) != power) level.setBlock(pos, state.setValue(POWER, power), Block.UPDATE_ALL);
    }
}
