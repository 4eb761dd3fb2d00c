/*
 * Places ores only where DimensionOreCatalog approves. The filter passes its configured dimension
 * name, the current level's dimension identifier and the block x/z to that catalog.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import dev.braritec.rpg.mineral.DimensionOreCatalog;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

public record DimensionOrePlacementFilter(String dimension) implements PlacementFilter {
	/**
	 * Decoding accepts only "nether" or "end" and fails with an error for any other string. The
	 * record constructor has no such check.
	 */
	public static final MapCodec<DimensionOrePlacementFilter> CODEC = Codec.STRING
			.validate(value -> value.equals("nether") || value.equals("end")
					? DataResult.success(value)
					: DataResult.error(() -> "Expected nether or end"))
			.fieldOf("dimension")
			.xmap(DimensionOrePlacementFilter::new, DimensionOrePlacementFilter::dimension);

	@Override
	public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
		// Only x and z reach the catalog, so y and the random source play no part in the decision.
		return DimensionOreCatalog.canGenerate(dimension,
				context.getLevel().getLevel().dimension().identifier().toString(), pos.getX(), pos.getZ());
	}

	@Override
	public MapCodec<DimensionOrePlacementFilter> codec() {
		return CODEC;
	}
}
