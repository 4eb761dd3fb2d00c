// Stand-in for Minecraft's net.minecraft.world.level.block.WeatheringCopper: a copper block with its oxidation stage.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface WeatheringCopper {
    WeatherState getAge();

    default Optional<BlockState> getNext(BlockState state) {
        return getNext(state.getBlock()).map(Block::defaultBlockState);
    }

    static Optional<Block> getPrevious(Block block) {
        for (Blocks.CopperSet set : List.of(Blocks.COPPER_BLOCK, Blocks.CUT_COPPER, Blocks.CUT_COPPER_SLAB)) {
            List<Block> steps = set.weathering().asList();
            int index = steps.indexOf(block);
            if (index > 0) return Optional.of(steps.get(index - 1));
        }
        return Optional.empty();
    }

    static Optional<BlockState> getPrevious(BlockState state) {
        return getPrevious(state.getBlock()).map(block -> block.withPropertiesOf(state));
    }

    default void changeOverTime(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ages one stage on every call, unlike Minecraft, where copper ages only by a small chance
        // that nearby copper also affects.
        getNext(state).ifPresent(next -> level.setBlockAndUpdate(pos, next));
    }

    static Optional<Block> getNext(Block block) {
        for (Blocks.CopperSet set : List.of(Blocks.COPPER_BLOCK, Blocks.CUT_COPPER, Blocks.CUT_COPPER_SLAB)) {
            for (Blocks.Weathering chain : List.of(set.weathering(), set.waxed())) {
                List<Block> steps = chain.asList();
                int index = steps.indexOf(block);
                if (index >= 0 && index + 1 < steps.size() && chain == set.weathering()) return Optional.of(steps.get(index + 1));
            }
        }
        return Optional.empty();
    }

    enum WeatherState { UNAFFECTED, EXPOSED, WEATHERED, OXIDIZED }
}
