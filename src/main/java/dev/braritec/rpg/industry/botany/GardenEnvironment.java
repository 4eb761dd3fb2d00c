/*
 * Decides whether a spot meets garden growing conditions. missing runs a fixed chain of checks and
 * returns the first unmet one as a short key, or "ready". ordinaryFlower and covered serve as its
 * helpers, covered being the shade test.
 */
package dev.braritec.rpg.industry.botany;

import java.util.HashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The small set of garden-specific conditions layered over ordinary botany. */
public final class GardenEnvironment {
	/**
	 * Tests the block's default state against the small-flower tag and admits four tall flowers.
	 * It then excludes three named blocks and any ancient or garden plant, so a garden block is
	 * never counted as a plain flower.
	 */
	public static boolean ordinaryFlower(Block b) {
		BlockState s = b.defaultBlockState();
		return (s.is(BlockTags.SMALL_FLOWERS) || b == Blocks.SUNFLOWER
			|| b == Blocks.LILAC || b == Blocks.ROSE_BUSH
			|| b == Blocks.PEONY)
			&& b != Blocks.WITHER_ROSE && b != Blocks.TORCHFLOWER
			&& b != Blocks.PITCHER_PLANT
			&& !(b instanceof AncientPlantBlock)
			&& !(b instanceof GardenBlock);
	}

	public static String missing(LevelReader level, BlockPos at, int h) {
		if (!BotanyEnvironment.watered(level, at)) return "water";
		// habitat 0 is the sunny one; every other habitat wants shade
		if (h == 0
			&& level.getRawBrightness(at, 0) < 9) return "sun";
		if (h != 0 && !covered(level, at))
			return "shade";
		boolean companion = false;
		HashSet<Block> flowers = new HashSet<>();
		// Scans a 5x3x5 box centred on the spot, skipping unloaded positions. The set counts each
		// flower kind once, so two poppies give a diversity of 1, while a poppy and a garden block
		// sourced from a dandelion give 2.
		for (BlockPos p : BlockPos.betweenClosed(
				at.offset(-2, -1, -2), at.offset(2, 1, 2))) {
			if (!level.hasChunkAt(p)) continue;
			BlockState s = level.getBlockState(p);
			Block b = s.getBlock();
			if (ordinaryFlower(b)) flowers.add(b);
			if (b instanceof GardenBlock g
				&& !g.variety.log()) {
				flowers.add(g.variety.source());
			}
			if (b == Blocks.FERN || b == Blocks.LARGE_FERN
				|| b == Blocks.MOSS_BLOCK
				|| b == Blocks.MOSS_CARPET) companion = true;
		}
		if (h == 0 && flowers.size() < 2)
			return "diversity";
		if (h != 0 && !companion) return "companion";
		return "ready";
	}

	public static boolean covered(LevelReader level, BlockPos at) {
		// Looks up to eight blocks above the spot, and an unloaded chunk ends the search as
		// uncovered. The condition parses as leaves, or else a block that is both a full collision
		// block and light-dampening.
		for (int y = 1; y <= 8; y++) {
			BlockPos p = at.above(y);
			if (!level.hasChunkAt(p)) return false;
			BlockState s = level.getBlockState(p);
			if (s.is(BlockTags.LEAVES) || s.isCollisionShapeFullBlock(
				level, p) && s.getLightDampening() > 0) return true;
		}
		return false;
	}

	private GardenEnvironment() { }
}
