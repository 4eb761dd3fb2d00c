/*
 * Adds copper aging to a vertical slab. The block keeps the oxidation stage it was built with, and
 * each random tick passes to WeatheringCopper's changeOverTime, which finds the following block
 * through getNext and the next-weathered links in VerticalSlabBlocks. Random ticks only arrive if
 * registration enabled them, which it does for every stage except fully oxidized.
 */
package dev.braritec.rpg.verticalslab;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.WeatheringCopper;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class VerticalWeatheringCopperSlabBlock
        extends VerticalSlabBlock implements WeatheringCopper {
    private final WeatheringCopper.WeatherState age;

    public VerticalWeatheringCopperSlabBlock(SlabBlock sourceSlab,
                                             WeatheringCopper.WeatherState age,
                                             BlockBehaviour.Properties properties) {
        super(sourceSlab, properties);
        this.age = age;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level,
                              BlockPos pos, RandomSource random) {
        changeOverTime(state, level, pos, random);
    }

    @Override
    public Optional<BlockState> getNext(BlockState state) {
        // Returns empty at the last stage or for an unlinked state, and in that case the tick
        // changes nothing.
        return VerticalSlabBlocks.nextWeathered(state);
    }

    @Override
    public WeatheringCopper.WeatherState getAge() {
        return age;
    }
}
