/*
 * Allows placement only in levels whose dimension type is one of the two forest dimension types.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

public final class ForestWorldPlacementFilter implements PlacementFilter {
	public static final ForestWorldPlacementFilter INSTANCE = new ForestWorldPlacementFilter();
	/**
	 * The codec is a fieldless unit that always yields the single INSTANCE. The private
	 * constructor means no other instance can be made outside this class.
	 */
	public static final MapCodec<ForestWorldPlacementFilter> CODEC = MapCodec.unit(INSTANCE);

	private ForestWorldPlacementFilter() {
	}

	@Override
	public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
		// Dimension types are compared by their registry key, looked up in the level's registry
		// access, not by object identity.
		Registry<DimensionType> dimensionTypes = context.getLevel().registryAccess()
				.lookupOrThrow(Registries.DIMENSION_TYPE);
		// A dimension type with no key in the registry gives an empty Optional, which maps to
		// false.
		return dimensionTypes.getResourceKey(context.getLevel().dimensionType())
				.map(key -> key.equals(RpgWorldgenKeys.FOREST_OVERWORLD_DIMENSION_TYPE)
						|| key.equals(RpgWorldgenKeys.FOREST_END_DIMENSION_TYPE))
				.orElse(false);
	}

	@Override
	public MapCodec<ForestWorldPlacementFilter> codec() {
		return CODEC;
	}
}
