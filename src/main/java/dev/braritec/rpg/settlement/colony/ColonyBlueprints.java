/*
 * Builds a plank building plan for a kind and lists each block as a Cell with its offset, state,
 * item and cost. Walls, a gable roof and a door are shared by all kinds. A bed, a work block or a
 * storage block is added depending on the kind. Cells are sorted for placement, and cost adds up
 * the items the plan uses.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.linked.LinkedCatalog;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class ColonyBlueprints {
	public record Cell(BlockPos offset, BlockState state, Item item, int cost) {}
	public record Plan(String id, List<Cell> cells, int width, int depth) {}

	private ColonyBlueprints() {}

	public static Plan plan(String kind, Block plank, Block door, Block bed) {
		var cells = new ArrayList<Cell>();
		// "home" is 5 wide by 6 deep, and every other kind is 4 by 4.
		int width = kind.equals("home") ? 5 : 4, depth = kind.equals("home") ? 6 : 4;
		for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++) add(cells, x, 0, z, plank.defaultBlockState(), 1);
		// Two wall layers run around the border. The spot at x 1, z 0 is left open for the door.
		for (int y = 1; y <= 2; y++) for (int x = 0; x < width; x++) for (int z = 0; z < depth; z++)
			if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) if (x != 1 || z != 0) add(cells, x, y, z, plank.defaultBlockState(), 1);
		// Roof height is 3 plus the distance to the nearer side wall. Width 5 gives heights 3, 4,
		// 5, 4, 3, and width 4 gives 3, 4, 4, 3.
		for (int z = 0; z < depth; z++) for (int x = 0; x < width; x++) add(cells, x, 3 + Math.min(x, width - 1 - x), z, plank.defaultBlockState(), 1);
		// Fills the front and back gable ends at heights 3 and 4 for inner columns only, skipping
		// offsets that already have a roof cell.
		for (int y = 3; y <= 4; y++) for (int x = 1; x < width - 1; x++) for (int z : new int[] {0, depth - 1}) {
			var position = new BlockPos(x, y, z); if (cells.stream().noneMatch(cell -> cell.offset().equals(position))) add(cells, x, y, z, plank.defaultBlockState(), 1);
		}
		BlockState lower = door.defaultBlockState().setValue(DoorBlock.FACING, Direction.NORTH).setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
		// The upper door half, like the bed head below, costs 0 because one item covers both
		// halves.
		add(cells, 1, 1, 0, lower, 1); add(cells, 1, 2, 0, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 0);
		if (kind.equals("home")) {
			BlockState foot = bed.defaultBlockState().setValue(BedBlock.FACING, Direction.SOUTH).setValue(BedBlock.PART, BedPart.FOOT);
			add(cells, 2, 1, 2, foot, 1); add(cells, 2, 1, 3, foot.setValue(BedBlock.PART, BedPart.HEAD), 0);
			// A home adds a two-column strip past its width, with floor at height 0 and planks at
			// height 3 over z 1 to 3.
			for (int x = width; x < width + 2; x++) for (int z = 1; z < 4; z++) { add(cells, x, 0, z, plank.defaultBlockState(), 1); add(cells, x, 3, z, plank.defaultBlockState(), 1); }
		} else if (kind.equals("workshop")) { add(cells, 1, 1, 2, Blocks.CRAFTING_TABLE.defaultBlockState(), 1); add(cells, 2, 1, 2, Blocks.FURNACE.defaultBlockState(), 1);
		} else if (kind.equals("legacy_archive")) { add(cells, 1, 1, 2, Blocks.CHISELED_BOOKSHELF.defaultBlockState(), 1); add(cells, 2, 1, 2, Blocks.LECTERN.defaultBlockState(), 1);
		} else if (kind.equals("legacy_knowledge")) { add(cells, 1, 1, 2, LinkedCatalog.block("copper_retort").defaultBlockState(), 1); add(cells, 2, 1, 2, Blocks.BREWING_STAND.defaultBlockState(), 1);
		} else if (kind.equals("warehouse") || kind.equals("legacy_route")) add(cells, 1, 1, 2, BuiltInRegistries.BLOCK.getValue(IndustryCatalog.id("community_depot")).defaultBlockState(), 1);
		else if (kind.equals("shelter")) add(cells, 1, 1, 2, Blocks.BARREL.defaultBlockState(), 1);
		// Every kind gets a torch at offset 2, 1, 1.
		add(cells, 2, 1, 1, Blocks.TORCH.defaultBlockState(), 1);
		// Cells are ordered by height, then plain blocks before doors and beds in the same layer,
		// then by z and x. This places what two-part blocks stand on before those blocks.
		var ordered = cells.stream().sorted(Comparator.comparingInt((Cell cell) -> cell.offset().getY())
				.thenComparingInt(cell -> cell.state().getBlock() instanceof DoorBlock || cell.state().getBlock() instanceof BedBlock ? 1 : 0)
				.thenComparingInt(cell -> cell.offset().getZ()).thenComparingInt(cell -> cell.offset().getX())).toList();
		// A home's plan width includes the extra two-column strip.
		return new Plan(kind, List.copyOf(ordered), width + (kind.equals("home") ? 2 : 0), depth);
	}
	private static void add(List<Cell> cells, int x, int y, int z, BlockState state, int cost) {
		cells.add(new Cell(new BlockPos(x, y, z), state, state.getBlock().asItem(), cost));
	}
	public static Map<Item, Integer> cost(Plan plan) {
		var result = new LinkedHashMap<Item, Integer>();
		// Costs are totalled per item and zero-cost cells are skipped, so each door and each bed
		// counts once.
		for (var cell : plan.cells()) if (cell.cost() > 0) result.merge(cell.item(), cell.cost(), Integer::sum);
		return Map.copyOf(result);
	}
}
