/*
 * A placement filter that allows a feature only when the current level's dimension id, as a
 * "namespace:path" string, is in the "overworld" realm of DimensionOreCatalog; the position and
 * random source are ignored.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.mineral.DimensionOreCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

public final class SurvivalOrePlacementFilter implements PlacementFilter {
    /**
     * One shared instance is enough, since the filter holds no state.
     */
    public static final MapCodec<SurvivalOrePlacementFilter> CODEC =
            MapCodec.unit(new SurvivalOrePlacementFilter());

    @Override
    public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        return DimensionOreCatalog.inRealm("overworld",
                context.getLevel().getLevel().dimension().identifier().toString());
    }

    @Override
    public MapCodec<SurvivalOrePlacementFilter> codec() {
        return CODEC;
    }
}
