/*
 * Holds fixed block blueprints for each project kind and maps them into the world. A blueprint is
 * a list of cells, each an offset from the origin, a block state and a build stage from 1 to 3.
 * There is one table per layout, and the VillageProject overloads choose the table, footprint and
 * height from the project's layout. position and state turn offsets and states by the project's
 * rotation, and soil and originalGround compare live ground with a layout 1 path's snapshot.
 */
package dev.braritec.rpg.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** Small deterministic builds. Every material is a vanilla Minecraft block. */
public final class VillageProjectPlan {
	/**
	 * Each kind carries a command word and a required level, which command() and requiredLevel()
	 * return unchanged. The constant names double as the kind strings that VillageProject stores
	 * and parses with valueOf.
	 */
	public enum Kind {
		GRANARY("granero", 0), PATH("camino", 1), WATCHPOST("vigia", 2), PLAZA("plaza", 0), ARCHIVE("archivo", 1);

		private final String command;
		private final int level;

		Kind(String command, int level) {
			this.command = command;
			this.level = level;
		}

		public String command() {
			return command;
		}

		public int requiredLevel() {
			return level;
		}
	}

	/**
	 * Offsets are local, before rotation. The Block constructor stores the default state, so
	 * facing, hanging and other properties come only through the BlockState constructor.
	 */
	public record Cell(BlockPos offset, BlockState state, int stage) {
		public Cell(BlockPos offset, Block block, int stage) {
			this(offset, block.defaultBlockState(), stage);
		}

		public Block block() {
			return state.getBlock();
		}
	}

	// Layout 0 projects use PLANS, layout 1 projects use CURRENT.
	private static final Map<Kind, List<Cell>> PLANS = create();
	private static final Map<Kind, List<Cell>> CURRENT = createCurrent();

	private VillageProjectPlan() {
	}

	/**
	 * Always reads the layout 0 table; use cells(VillageProject) when the project's layout
	 * matters.
	 */
	public static List<Cell> cells(Kind kind) {
		return PLANS.get(kind);
	}

	/**
	 * No cell has stage 0, so stage 0 or any value outside 1 to 3 yields an empty list.
	 */
	public static List<Cell> stage(Kind kind, int stage) {
		return cells(kind).stream().filter(c -> c.stage() == stage).toList();
	}

	/**
	 * Each height is the topmost cell y plus one in the layout 0 blueprints: the watchpost's roof
	 * slabs at y 5 give 6, and the granary and archive slabs at y 4 give 5.
	 */
	public static int height(Kind kind) {
		return kind == Kind.PLAZA ? 3 : kind == Kind.ARCHIVE ? 5 : kind == Kind.GRANARY ? 5 : kind == Kind.PATH ? 3 : 6;
	}

	public static int width(Kind kind) {
		return kind == Kind.PLAZA || kind == Kind.ARCHIVE ? 7 : kind == Kind.PATH ? 3 : 5;
	}

	public static int length(Kind kind) {
		return kind == Kind.PLAZA || kind == Kind.ARCHIVE ? 7 : kind == Kind.PATH ? 9 : 5;
	}

	public static List<Cell> cells(VillageProject project) {
		return (project.layout() == 0 ? PLANS : CURRENT).get(project.type());
	}

	public static List<Cell> stage(VillageProject project, int stage) {
		return cells(project).stream().filter(c -> c.stage() == stage).toList();
	}

	/**
	 * Only the layout 1 granary changes footprint, a 7 by 7 barn instead of 5 by 5. Width runs
	 * along x and length along z.
	 */
	public static int width(VillageProject p) {
		return p.layout() == 0 ? width(p.type()) : p.type() == Kind.GRANARY ? 7 : width(p.type());
	}

	public static int length(VillageProject p) {
		return p.layout() == 0 ? length(p.type()) : p.type() == Kind.GRANARY ? 7 : length(p.type());
	}

	/**
	 * Layout 1 granary and watchpost are 8 tall because the barn's ridge slab and the watchpost's
	 * roof slabs sit at y 7. Plaza and archive are the same in both tables, so their height
	 * ignores layout.
	 */
	public static int height(VillageProject p) {
		return p.type() == Kind.PLAZA || p.type() == Kind.ARCHIVE ? height(p.type()) : p.layout() == 0 ? height(p.type()) : p.type() == Kind.PATH ? 3 : 8;
	}

	public static BlockPos position(VillageProject p, BlockPos offset) {
		return position(p.origin(), p.rotation(), offset);
	}

	/**
	 * Turns local x and z about the origin by quarter turns and keeps y. Rotation 1 sends (x, z)
	 * to (-z, x), so offset (2, 0, 1) lands at origin plus (-1, 0, 2), and rotation 2 negates both
	 * axes.
	 */
	public static BlockPos position(BlockPos origin, int rotation, BlockPos offset) {
		int x = offset.getX();
		int z = offset.getZ();
		return origin.offset(rotation == 0 ? x : rotation == 1 ? -z : rotation == 2 ? -x : z, offset.getY(),
			rotation == 0 ? z : rotation == 1 ? x : rotation == 2 ? -z : -x);
	}

	/**
	 * Indexes Rotation.values() with the project rotation from 0 to 3, so stair, ladder and gate
	 * facings turn by the same index that position() uses.
	 */
	public static BlockState state(VillageProject p, Cell cell) {
		return cell.state().rotate(Rotation.values()[p.rotation()]);
	}

	/**
	 * Encodes ground as the 0 to 4 codes kept in VillageProject.ground: grass 0, snowy grass 1,
	 * dirt 2, coarse dirt 3, dirt path 4. Any other block gives -1, which never equals a stored
	 * code.
	 */
	public static int soil(BlockState state) {
		if (state.is(Blocks.GRASS_BLOCK)) return state.getValue(BlockStateProperties.SNOWY) ? 1 : 0;
		if (state.is(Blocks.DIRT)) return 2;
		if (state.is(Blocks.COARSE_DIRT)) return 3;
		if (state.is(Blocks.DIRT_PATH)) return 4;
		return -1;
	}

	/**
	 * True only for layout 1 paths at y 0 when the live block's soil code equals the recorded one.
	 * The index is z * 3 + x, so offset (2, 0, 4) reads entry 14, and the 27 entries cover the 3
	 * by 9 floor.
	 */
	public static boolean originalGround(VillageProject p, BlockPos offset, BlockState actual) {
		return p.layout() == 1 && p.type() == Kind.PATH && offset.getY() == 0
			&& soil(actual) == p.ground().get(offset.getZ() * 3 + offset.getX());
	}

	/**
	 * Builds the layout 1 blueprints: a gabled 7 by 7 barn, a path with fence posts and lanterns,
	 * and a watchpost with a ladder, a railed deck and a slab roof. Plaza and archive come from
	 * commons.
	 */
	private static Map<Kind, List<Cell>> createCurrent() {
		EnumMap<Kind, List<Cell>> plans = new EnumMap<>(Kind.class);
		ArrayList<Cell> barn = new ArrayList<>();
		for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) add(barn, x, 0, z, Blocks.OAK_PLANKS, 1);
		for (int y = 1; y <= 3; y++) for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
			if ((x == 0 || x == 6) && (z == 0 || z == 6)) add(barn, x, y, z, Blocks.OAK_LOG, 2);
			else if (x == 0 || x == 6 || z == 0 || z == 6) {
				// Leave a doorway at (3, 0) on the two lowest wall rows.
				if (x != 3 || z != 0 || y > 2) add(barn, x, y, z, y == 2 && (x == 3 || z == 3) ? Blocks.GLASS : Blocks.OAK_PLANKS, 2);
			}
		}
		for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
			// rise climbs from 0 at the side walls to 3 at the middle column, so the roof goes
			// from y 4 at x 0 and x 6 up to the ridge slab at y 7 over x 3.
			int rise = Math.min(x, 6 - x);
			if (x == 3) add(barn, x, 4 + rise, z, Blocks.OAK_SLAB, 3);
			else add(barn, x, 4 + rise, z, Blocks.OAK_STAIRS.defaultBlockState()
				.setValue(BlockStateProperties.HORIZONTAL_FACING, x < 3 ? Direction.EAST : Direction.WEST), 3);
		}
		// Fills the two gable ends under the roof: x spans 1 to 5 at y 4, 2 to 4 at y 5, and only
		// 3 at y 6.
		for (int z : new int[]{0, 6}) for (int y = 4; y <= 6; y++) for (int x = y - 3; x <= 9 - y; x++) add(barn, x, y, z, Blocks.OAK_PLANKS, 3);
		add(barn, 3, 1, 0, Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
		for (int x : new int[]{1, 5}) add(barn, x, 1, 5, Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.NORTH), 3);
		for (int x : new int[]{1, 2, 4, 5}) add(barn, x, 1, 4, Blocks.HAY_BLOCK, 3);
		plans.put(Kind.GRANARY, List.copyOf(barn));

		ArrayList<Cell> path = new ArrayList<>();
		// The stage is z / 3 + 1, so rows 0 to 2 build in stage 1, rows 3 to 5 in stage 2 and rows
		// 6 to 8 in stage 3. The end posts follow the same pattern: stage 1 at z 0 and stage 3 at
		// z 8.
		for (int z = 0; z < 9; z++) for (int x = 0; x < 3; x++) add(path, x, 0, z, x == 1 ? Blocks.STONE_BRICKS : Blocks.COBBLESTONE, z / 3 + 1);
		for (int z : new int[]{0, 8}) { add(path, 0, 1, z, Blocks.OAK_FENCE, z == 0 ? 1 : 3); add(path, 0, 2, z, Blocks.LANTERN, z == 0 ? 1 : 3); }
		plans.put(Kind.PATH, List.copyOf(path));

		ArrayList<Cell> watch = new ArrayList<>();
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) add(watch, x, 0, z, Blocks.COBBLESTONE, 1);
		for (int x : new int[]{0, 4}) for (int z : new int[]{0, 4}) for (int y = 1; y <= 6; y++) add(watch, x, y, z, Blocks.OAK_LOG, 2);
		// The deck at y 4 skips the corner logs and cell (2, 0), which leaves a hatch for the
		// ladder below.
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
			if ((x == 0 || x == 4) && (z == 0 || z == 4)) continue;
			if (x == 2 && z == 0) continue;
			add(watch, x, 4, z, Blocks.OAK_PLANKS, 2);
		}
		// These planks sit directly south of the north-facing ladder at y 1 to 3. At y 4, the deck
		// cell (2, 4, 1) fills the same place.
		for (int y = 1; y <= 3; y++) add(watch, 2, y, 1, Blocks.OAK_PLANKS, 2);
		for (int y = 1; y <= 4; y++) add(watch, 2, y, 0, Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 2);
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) add(watch, x, 7, z, Blocks.OAK_SLAB, 3);
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) {
			// Railing goes only on the y 5 edge, skipping the interior, the corner posts and the
			// ladder opening at (2, 0).
			if (x != 0 && x != 4 && z != 0 && z != 4 || (x == 0 || x == 4) && (z == 0 || z == 4) || x == 2 && z == 0) continue;
			add(watch, x, 5, z, Blocks.OAK_FENCE, 3);
		}
		add(watch, 2, 6, 2, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 3);
		plans.put(Kind.WATCHPOST, List.copyOf(watch));
		commons(plans);
		return Collections.unmodifiableMap(plans);
	}

	private static Map<Kind, List<Cell>> create() {
		EnumMap<Kind, List<Cell>> plans = new EnumMap<>(Kind.class);

		ArrayList<Cell> granary = new ArrayList<>();
		for (int x = 0; x < 5; x++) {
			for (int z = 0; z < 5; z++) add(granary, x, 0, z, Blocks.OAK_PLANKS, 1);
		}
		for (int y = 1; y <= 3; y++) {
			for (int x = 0; x < 5; x++) {
				for (int z = 0; z < 5; z++) {
					if ((x == 0 || x == 4) && (z == 0 || z == 4)) add(granary, x, y, z, Blocks.OAK_LOG, 2);
					else if (x == 0 || x == 4 || z == 0 || z == 4) {
						// Leave a doorway at (2, 0) on the two lowest wall rows.
						if (x != 2 || z != 0 || y > 2) add(granary, x, y, z, Blocks.OAK_PLANKS, 2);
					}
				}
			}
		}
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) add(granary, x, 4, z, Blocks.OAK_SLAB, 3);
		for (int x = 1; x <= 3; x++) add(granary, x, 1, 3, Blocks.HAY_BLOCK, 3);
		plans.put(Kind.GRANARY, List.copyOf(granary));

		ArrayList<Cell> path = new ArrayList<>();
		for (int z = 0; z < 9; z++) {
			for (int x = 0; x < 3; x++) add(path, x, 0, z, x == 1 ? Blocks.STONE_BRICKS : Blocks.COBBLESTONE, z / 3 + 1);
		}
		for (int z : new int[]{0, 8}) {
			add(path, 0, 1, z, Blocks.COBBLESTONE, z == 0 ? 1 : 3);
			add(path, 0, 2, z, Blocks.GLOWSTONE, z == 0 ? 1 : 3);
		}
		plans.put(Kind.PATH, List.copyOf(path));

		ArrayList<Cell> watch = new ArrayList<>();
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) add(watch, x, 0, z, Blocks.COBBLESTONE, 1);
		for (int x : new int[]{0, 4}) for (int z : new int[]{0, 4}) for (int y = 1; y <= 4; y++) add(watch, x, y, z, Blocks.OAK_LOG, 2);
		for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) add(watch, x, 5, z, Blocks.OAK_SLAB, 3);
		add(watch, 2, 4, 2, Blocks.GLOWSTONE, 3);
		plans.put(Kind.WATCHPOST, List.copyOf(watch));

		commons(plans);
		return Collections.unmodifiableMap(plans);
	}

	/**
	 * Adds plaza and archive to whichever table it receives, so both layouts hold the same cells
	 * for these two kinds.
	 */
	private static void commons(Map<Kind, List<Cell>> plans) {
		ArrayList<Cell> plaza = new ArrayList<>();
		ArrayList<Cell> archive = new ArrayList<>();
		for (int x = 0; x < 7; x++) for (int z = 0; z < 7; z++) {
			add(plaza, x, 0, z, Blocks.STONE_BRICKS, 1);
			add(archive, x, 0, z, Blocks.OAK_PLANKS, 1);
			add(archive, x, 4, z, Blocks.OAK_SLAB, 2);
		}
		for (int x : new int[]{0, 6}) for (int z : new int[]{0, 6}) {
			add(plaza, x, 1, z, Blocks.OAK_FENCE, 2);
			add(plaza, x, 2, z, Blocks.LANTERN, 3);
			for (int y = 1; y <= 3; y++) add(archive, x, y, z, Blocks.OAK_LOG, 2);
		}
		for (int x : new int[]{1, 5}) for (int z = 2; z <= 4; z++) add(plaza, x, 1, z, Blocks.OAK_STAIRS.defaultBlockState()
			.setValue(BlockStateProperties.HORIZONTAL_FACING, x == 1 ? Direction.WEST : Direction.EAST), 2);
		for (int x : new int[]{2, 4}) { add(plaza, x, 1, 6, Blocks.FLOWER_POT, 3); add(archive, x, 1, 2, Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3); }
		for (int x = 1; x <= 5; x++) add(archive, x, 1, 5, Blocks.CHISELED_BOOKSHELF.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 3);
		add(archive, 3, 3, 3, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 3);
		plans.put(Kind.PLAZA, List.copyOf(plaza));
		plans.put(Kind.ARCHIVE, List.copyOf(archive));
	}

	private static void add(List<Cell> cells, int x, int y, int z, Block block, int stage) {
		cells.add(new Cell(new BlockPos(x, y, z), block, stage));
	}

	private static void add(List<Cell> cells, int x, int y, int z, BlockState state, int stage) {
		cells.add(new Cell(new BlockPos(x, y, z), state, stage));
	}
}
