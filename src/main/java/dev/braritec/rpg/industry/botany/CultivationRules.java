/*
 * Decides which vanilla crops count as paired neighbours and turns a pairing into an extra growth
 * chance. family and species sort wheat, beetroots, carrots, potatoes and the melon and pumpkin
 * stems into three families. association looks for a different species of the same family on
 * farmland beside a crop. bonus adds that to a pluggable legacy percentage, and afterTick, given
 * the state from before a tick, may push a crop that just grew one stage further. age, maxAge,
 * next and readyField give CultivationService one shared view of crops and stems.
 */
package dev.braritec.rpg.industry.botany;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class CultivationRules {
	public static final int ASSOCIATION_PERCENT = 15;
	public static final int MAX_GROWTH_PERCENT = 25;
	public static final int MAX_APPLICATION = 4;
	/**
	 * Starts as a constant zero, so bonus rests on association alone until installLegacy replaces
	 * it. The field is static and shared by every caller.
	 */
	private static LegacyBonus legacy = (level, pos, state) -> 0;

	public static void installLegacy(LegacyBonus value) { legacy = value; }
	public static int family(Block block) { return block == Blocks.WHEAT||block==Blocks.BEETROOTS?0:block==Blocks.CARROTS||block==Blocks.POTATOES?1:block==Blocks.MELON_STEM||block==Blocks.PUMPKIN_STEM||block==Blocks.ATTACHED_MELON_STEM||block==Blocks.ATTACHED_PUMPKIN_STEM?2:-1; }
	/**
	 * Only meaningful once family is not -1. Any block not listed falls into species 1, so
	 * beetroots, potatoes and pumpkin stems all land there.
	 */
	private static int species(Block block) { return block == Blocks.WHEAT||block==Blocks.CARROTS||block==Blocks.MELON_STEM||block==Blocks.ATTACHED_MELON_STEM?0:1; }

	public static boolean association(LevelReader level, BlockPos pos, BlockState state) {
		int family = family(state.getBlock()); if (family < 0 || !level.hasChunkAt(pos.below()) || !level.getBlockState(pos.below()).is(Blocks.FARMLAND)) return false;
		// Both the crop and the neighbour need farmland below. For example, wheat beside beetroots
		// matches, but wheat beside wheat does not. Sides in unloaded chunks are skipped rather
		// than loaded.
		for (Direction direction : Direction.Plane.HORIZONTAL) { BlockPos side = pos.relative(direction); if (!level.hasChunkAt(side)) continue; BlockState other = level.getBlockState(side); if (family(other.getBlock()) == family && species(other.getBlock()) != species(state.getBlock()) && level.getBlockState(side.below()).is(Blocks.FARMLAND)) return true; }
		return false;
	}
	public static int age(BlockState state) { if (state.getBlock() instanceof CropBlock crop) return crop.getAge(state); if (state.getBlock() instanceof StemBlock) return state.getValue(StemBlock.AGE); return -1; }
	public static int maxAge(BlockState state) { if (state.getBlock() instanceof CropBlock crop) return crop.getMaxAge(); return state.getBlock() instanceof StemBlock?7:-1; }
	/**
	 * Expects a crop or stem still below its maximum age, as readyField and afterTick ensure
	 * before it is used.
	 */
	public static BlockState next(BlockState state) { if (state.getBlock() instanceof CropBlock crop) return crop.getStateForAge(crop.getAge(state)+1); return state.setValue(StemBlock.AGE, state.getValue(StemBlock.AGE)+1); }
	public static boolean readyField(LevelReader level, BlockPos pos, BlockState state) { return family(state.getBlock())>=0 && age(state)>=0 && age(state)<maxAge(state) && level.getRawBrightness(pos, 0)>=9 && state.canSurvive(level,pos) && level.getBlockState(pos.below()).is(Blocks.FARMLAND); }
	/**
	 * Legacy percent plus 15 when paired, kept within 0 to 25. For example, legacy 20 with a pair
	 * gives 35, which is clamped to 25.
	 */
	public static int bonus(ServerLevel level, BlockPos pos, BlockState state) { return Math.clamp(legacy.percent(level,pos,state) + (association(level,pos,state)?ASSOCIATION_PERCENT:0), 0, MAX_GROWTH_PERCENT); }
	public static void afterTick(ServerLevel level, BlockPos pos, BlockState before, RandomSource random) {
		if (age(before) < 0 || !level.hasChunkAt(pos)) return; BlockState after = level.getBlockState(pos);
		// Only a natural rise of age that leaves the crop short of maturity, in light of 9 or more
		// and on valid ground, earns the extra roll.
		if (before.getBlock() != after.getBlock() || age(after) <= age(before) || age(after) >= maxAge(after) || level.getRawBrightness(pos,0) < 9 || !after.canSurvive(level,pos)) return;
		// nextInt(100) yields 0 to 99, so a bonus of 15 succeeds on 15 of the 100 values.
		int chance = bonus(level,pos,after); if (chance > 0 && random.nextInt(100) < chance) level.setBlockAndUpdate(pos, next(after));
	}
	private CultivationRules() {}

	@FunctionalInterface public interface LegacyBonus { int percent(ServerLevel level, BlockPos pos, BlockState state); }
}
