/*
 * Scatters rubble on cave floors in the chunk that contains the origin. place makes thirty tries
 * at random columns and heights, and isNaturalCaveFloor filters each try. A try that passes gets a
 * slab, stair or button from chooseDecoration, and only if that block can survive there. The
 * return value reports whether at least one block was placed.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;

public final class CaveRubbleFeature implements Feature {
	private static final int SAMPLES_PER_CHUNK = 30;
	private static final int MIN_SURFACE_CLEARANCE = 7;
	public static final MapCodec<CaveRubbleFeature> CODEC = MapCodec.unit(CaveRubbleFeature::new);

	@Override
	public MapCodec<CaveRubbleFeature> codec() {
		return CODEC;
	}

	@Override
	public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
		// Clearing the low four bits gives the chunk's lowest block coordinate, including for
		// negatives: x = -5 becomes -16 and x = 21 becomes 16.
		int chunkMinX = origin.getX() & ~15;
		int chunkMinZ = origin.getZ() & ~15;
		// The floor of the search band is the higher of level bottom + 6 and -56.
		int minY = Math.max(level.getMinY() + 6, -56);
		boolean placedAny = false;
		for (int sample = 0; sample < SAMPLES_PER_CHUNK; sample++) {
			int x = chunkMinX + random.nextInt(16);
			int z = chunkMinZ + random.nextInt(16);
			int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
			// The ceiling is capped at 56 and kept at least seven blocks below the generation
			// surface, so tries stay underground.
			int maxY = Math.min(56, surfaceY - MIN_SURFACE_CLEARANCE);
			// Columns whose surface is too low to leave any band are skipped rather than clamped.
			if (maxY <= minY)
				continue;
			// The bound is inclusive: with minY -56 and maxY 56, nextInt(113) yields y from -56 to
			// 56.
			int y = minY + random.nextInt(maxY - minY + 1);
			BlockPos pos = new BlockPos(x, y, z);
			if (!isNaturalCaveFloor(level, pos))
				continue;
			BlockState state = chooseDecoration(random, y);
			// Slabs, stairs and buttons each have their own survival rules, so this check runs
			// after the block is chosen.
			if (!state.canSurvive(level, pos))
				continue;
			setBlock(level, pos, state);
			placedAny = true;
		}
		return placedAny;
	}

	private static boolean isNaturalCaveFloor(WorldGenLevel level, BlockPos pos) {
		// The writability check runs before any block is read, so positions outside the writable
		// area are rejected at once.
		if (!level.ensureCanWrite(pos))
			return false;
		BlockState current = level.getBlockState(pos);
		BlockState above = level.getBlockState(pos.above());
		BlockPos belowPos = pos.below();
		BlockState below = level.getBlockState(belowPos);
		// A spot needs air at the spot and above it, no fluid there or below, and a sturdy stone-
		// or dirt-tagged top face beneath.
		return current.isAir()
				&& above.isAir()
				&& current.getFluidState().isEmpty()
				&& below.getFluidState().isEmpty()
				&& (below.is(BlockTags.BASE_STONE_OVERWORLD) || below.is(BlockTags.DIRT))
				&& below.isFaceSturdy(level, belowPos, Direction.UP);
	}

	private static BlockState chooseDecoration(RandomSource random, int y) {
		// facing is drawn even when a slab is chosen, so both random calls always happen in this
		// order, and reordering them would change what a given seed produces.
		Direction facing = Direction.from2DDataValue(random.nextInt(4));
		// Rolls 0-63 give a bottom slab (64%), 64-91 give a bottom stair (28%), and 92-99 give a
		// floor button (8%). Below y 0 the deepslate or blackstone variant is used.
		int roll = random.nextInt(100);
		if (roll < 64)
			return (y < 0 ? Blocks.COBBLED_DEEPSLATE_SLAB : Blocks.STONE_SLAB)
					.defaultBlockState().setValue(SlabBlock.TYPE, SlabType.BOTTOM);
		if (roll < 92)
			return (y < 0 ? Blocks.COBBLED_DEEPSLATE_STAIRS : Blocks.STONE_STAIRS)
					.defaultBlockState()
					.setValue(StairBlock.FACING, facing)
					.setValue(StairBlock.HALF, Half.BOTTOM);
		return (y < 0 ? Blocks.POLISHED_BLACKSTONE_BUTTON : Blocks.STONE_BUTTON)
				.defaultBlockState()
				.setValue(FaceAttachedHorizontalDirectionalBlock.FACE, AttachFace.FLOOR)
				.setValue(FaceAttachedHorizontalDirectionalBlock.FACING, facing);
	}
}
