/*
 * Placement filter that lets a feature through only when its position lies at least 1000 blocks
 * horizontally from x 0, z 0; height is ignored, and the one shared INSTANCE holds no state.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

/** Only places features at least 1000 blocks from the world origin, away from the End's main island. */
public final class OuterEndIslandPlacementFilter implements PlacementFilter {
    public static final OuterEndIslandPlacementFilter INSTANCE = new OuterEndIslandPlacementFilter();
    public static final MapCodec<OuterEndIslandPlacementFilter> CODEC = MapCodec.unit(INSTANCE);
    private static final long MIN_DISTANCE_SQUARED = 1_000_000L;

    private OuterEndIslandPlacementFilter() {
    }

    @Override
    public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        long x = pos.getX();
        long z = pos.getZ();
        // Coordinates are widened to long before squaring so large values cannot overflow int; x
        // 600, z 800 gives exactly 1,000,000 and passes.
        return x * x + z * z >= MIN_DISTANCE_SQUARED;
    }

    @Override
    public MapCodec<OuterEndIslandPlacementFilter> codec() {
        return CODEC;
    }
}
