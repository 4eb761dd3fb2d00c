/*
 * A powered rail with a control mode that players cycle by sneaking with an empty hand
 * (RailwayController.useRail). MODE 0 is a stop: an unpowered rail holds a linked train, and it
 * marks a station platform. Modes 1 to 3 are boosts: on a powered rail a fuelled train is pushed
 * toward the speed of that mode. Power itself behaves as on a vanilla powered rail, carried along
 * connected copper rails.
 */
package dev.braritec.rpg.railway;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class CopperRailBlock extends PoweredRailBlock {
    public static final IntegerProperty MODE = IntegerProperty.create("mode", 0, 3);

    public CopperRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new rail starts as a stop, like a plain platform.
        registerDefaultState(defaultBlockState().setValue(MODE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(MODE);
    }
}
