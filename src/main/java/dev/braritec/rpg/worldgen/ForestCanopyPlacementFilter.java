/*
 * Lets features place only where LandscapeRhythm reports canopy at the block's x and z for the
 * world seed.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;

public final class ForestCanopyPlacementFilter implements PlacementFilter {
	public static final ForestCanopyPlacementFilter INSTANCE = new ForestCanopyPlacementFilter();
	/**
	 * The codec has no fields and always decodes to the shared INSTANCE.
	 */
	public static final MapCodec<ForestCanopyPlacementFilter> CODEC = MapCodec.unit(INSTANCE);

	@Override
	public boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
		// Neither the random source nor y is used, so a given column always gets the same answer
		// for a given seed.
		return LandscapeRhythm.canopy(context.getLevel().getSeed(), pos.getX(), pos.getZ());
	}

	@Override
	public MapCodec<ForestCanopyPlacementFilter> codec() {
		return CODEC;
	}
}
