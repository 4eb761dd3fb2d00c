// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopperSlabBlock: an unwaxed copper slab that ages one stage on a random tick.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class WeatheringCopperSlabBlock extends SlabBlock implements WeatheringCopper {
    private final WeatheringCopper.WeatherState age;

    public WeatheringCopperSlabBlock(WeatheringCopper.WeatherState age, BlockBehaviour.Properties properties) {
        super(properties);
        this.age = age;
    }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        changeOverTime(state, level, pos, random);
    }

    @Override
    public WeatheringCopper.WeatherState getAge() {
        return age;
    }
}
