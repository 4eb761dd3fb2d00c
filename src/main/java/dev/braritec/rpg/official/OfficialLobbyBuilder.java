/*
 * Rebuilds the lobby court block by block in the lobby dimension only. Every write goes through
 * place, which skips positions that already hold the wanted state, so a rebuild touches only
 * changed blocks. build runs in a fixed order: it downgrades the marker, clears the air volume,
 * then lays the floor, walls, pavilions, gates, gardens, lights and signposts before restoring the
 * marker. Later steps overwrite earlier ones where they overlap, so the order of the fills sets
 * the final pattern. isCurrent checks the marker and the chiseled center, and emptyOwnedCourt
 * tests the court volume for air.
 */
package dev.braritec.rpg.official;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.entity.SignTextSlot;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic, idempotent builder for the official lobby court. */
public final class OfficialLobbyBuilder {
	private static final int Y = OfficialLobbyLayout.FLOOR_Y;
	/**
	 * Sits one block below the floor center, under the chiseled center block.
	 */
	private static final BlockPos MARKER = new BlockPos(0, Y - 1, 0);

	private OfficialLobbyBuilder() {}

	public static boolean isCurrent(ServerLevel level) {
		// Both blocks are required, and build leaves stone bricks at the marker until its very
		// last step, so an unfinished build never reads as current.
		return level.getBlockState(MARKER).is(Blocks.CHISELED_TUFF_BRICKS)
			&& level.getBlockState(new BlockPos(0, Y, 0)).is(Blocks.CHISELED_STONE_BRICKS);
	}

	public static boolean emptyOwnedCourt(ServerLevel level) {
		// Scans 16 layers, from the floor at 64 up to 79, over the whole court footprint; any
		// non-air block, including the floor itself, makes the court count as not empty.
		for (BlockPos at : BlockPos.betweenClosed(OfficialLobbyLayout.MIN_X, Y, OfficialLobbyLayout.MIN_Z, OfficialLobbyLayout.MAX_X, Y + 15, OfficialLobbyLayout.MAX_Z)) {
			if (!level.getBlockState(at).isAir()) return false;
		}
		return true;
	}

	public static void build(ServerLevel level) {
		// Compares the level's dimension identifier string with the lobby mode's dimension id and
		// refuses any other level.
		if (!level.dimension().identifier().toString().equals(OfficialGameModeCatalog.LOBBY.dimensionId())) {
			throw new IllegalArgumentException("Only the owned official lobby can be rebuilt");
		}
		// Writing stone bricks over the marker first keeps isCurrent false for as long as the
		// court is being rewritten.
		place(level, 0, Y - 1, 0, Blocks.STONE_BRICKS);
		clearOwnedVolume(level);
		foundation(level);
		boundary(level);
		pavilion(level, OfficialLobbyLayout.WAVES, Blocks.TARGET, "OLEADAS", "Equipo propio", "Una vez al día", "Usa la diana");
		pavilion(level, OfficialLobbyLayout.CLASSES, Blocks.ANVIL, "CLASES", "Equipo prestado", "Elige tu estilo", "Usa el yunque");
		pavilion(level, OfficialLobbyLayout.TNTRUN, Blocks.TNT, "TNTRUN", "Corre sin caer", "De 2 a 12", "Usa la TNT");
		gate(level, OfficialLobbyLayout.SURVIVAL_PORTAL_X, OfficialLobbyLayout.PORTAL_Z, Blocks.MOSSY_STONE_BRICKS, Blocks.MOSS_BLOCK, "SURVIVAL", "Tu aventura", "Cruza el portal", "");
		gate(level, 24, OfficialLobbyLayout.PORTAL_Z, Blocks.DEEPSLATE_BRICKS, Blocks.POLISHED_ANDESITE, "DUELOS 1VS1", "Equipo propio", "Cruza para cola", "");
		gate(level, OfficialLobbyLayout.SHOP_DISPLAY_X, OfficialLobbyLayout.SHOP_DISPLAY_Z, Blocks.MOSSY_COBBLESTONE, Blocks.SPRUCE_PLANKS, "MERCADO", "Por esmeraldas", "Cruza el portal", "");
		gardens(level);
		lighting(level);
		signPost(level, -6, -15, Direction.NORTH, "MODOS", "Oleadas ->", "Clases ->", "TNTRUN ->");
		signPost(level, 6, -15, Direction.NORTH, "BIENVENIDO", "Survival: frente", "Mercado: izq.", "Duelos: al fondo");
		// Writing the marker last makes an interrupted first build retryable instead of falsely current.
		place(level, 0, Y - 1, 0, Blocks.CHISELED_TUFF_BRICKS);
	}

	private static void clearOwnedVolume(ServerLevel level) {
		// Clears Y + 1 through Y + 12; the floor layer and anything above Y + 12 stay untouched.
		fill(level, OfficialLobbyLayout.MIN_X, Y + 1, OfficialLobbyLayout.MIN_Z, OfficialLobbyLayout.MAX_X, Y + 12, OfficialLobbyLayout.MAX_Z, Blocks.AIR);
	}

	private static void foundation(ServerLevel level) {
		// Two layers of stone bricks under the court, then grass at floor level, which the fills
		// that follow paint over with paths and plazas.
		fill(level, OfficialLobbyLayout.MIN_X, Y - 2, OfficialLobbyLayout.MIN_Z, OfficialLobbyLayout.MAX_X, Y - 1, OfficialLobbyLayout.MAX_Z, Blocks.STONE_BRICKS);
		fill(level, OfficialLobbyLayout.MIN_X, Y, OfficialLobbyLayout.MIN_Z, OfficialLobbyLayout.MAX_X, Y, OfficialLobbyLayout.MAX_Z, Blocks.GRASS_BLOCK);
		// Main north-south path, 7 wide from z -25 to 40, then the 7-wide east-west cross path at
		// z 5 to 11.
		fill(level, -3, Y, -25, 3, Y, 40, Blocks.STONE_BRICKS);
		fill(level, -33, Y, 5, 33, Y, 11, Blocks.STONE_BRICKS);
		// Central plaza of 25 by 25 smooth stone; the loop below draws its stone brick border.
		fill(level, -12, Y, -12, 12, Y, 12, Blocks.SMOOTH_STONE);
		for (int i = -12; i <= 12; i++) {
			place(level, i, Y, -12, Blocks.STONE_BRICKS);
			place(level, i, Y, 12, Blocks.STONE_BRICKS);
			place(level, -12, Y, i, Blocks.STONE_BRICKS);
			place(level, 12, Y, i, Blocks.STONE_BRICKS);
		}
		// Spurs from x -33 to -3, each 7 wide, centered on the pavilion z values -12, 8 and 28.
		for (int z : new int[] { -12, 8, 28 }) fill(level, -33, Y, z - 3, -3, Y, z + 3, Blocks.STONE_BRICKS);
		// East path along x 21 to 27, centered on x 24, with two spurs joining it to the center
		// path.
		fill(level, 21, Y, -14, 27, Y, 38, Blocks.STONE_BRICKS);
		fill(level, 3, Y, -11, 27, Y, -5, Blocks.STONE_BRICKS);
		fill(level, 3, Y, 25, 27, Y, 31, Blocks.STONE_BRICKS);
		// Manhattan distance of at most 2 gives a 13-block diamond of polished andesite. Its
		// center is then overwritten with the chiseled block that isCurrent checks.
		for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) if (Math.abs(x) + Math.abs(z) <= 2) place(level, x, Y, z, Blocks.POLISHED_ANDESITE);
		place(level, 0, Y, 0, Blocks.CHISELED_STONE_BRICKS);
	}

	private static void boundary(ServerLevel level) {
		for (int x = OfficialLobbyLayout.MIN_X; x <= OfficialLobbyLayout.MAX_X; x++) {
			// A wall one block high along the north and south edges; the next loop does the west
			// and east edges, skipping the corners already placed.
			for (int z : new int[] { OfficialLobbyLayout.MIN_Z, OfficialLobbyLayout.MAX_Z }) place(level, x, Y + 1, z, Blocks.STONE_BRICKS);
		}
		for (int z = OfficialLobbyLayout.MIN_Z + 1; z <= OfficialLobbyLayout.MAX_Z - 1; z++) {
			for (int x : new int[] { OfficialLobbyLayout.MIN_X, OfficialLobbyLayout.MAX_X }) place(level, x, Y + 1, z, Blocks.STONE_BRICKS);
		}
		// Every 19 blocks from -38 to 38 on both long edges, a raised brick topped with a lantern.
		for (int x : new int[] { -38, -19, 0, 19, 38 }) {
			for (int z : new int[] { OfficialLobbyLayout.MIN_Z, OfficialLobbyLayout.MAX_Z }) {
				place(level, x, Y + 2, z, Blocks.STONE_BRICKS);
				place(level, x, Y + 3, z, Blocks.LANTERN);
			}
		}
	}

	/** Places the symbol block on a chiseled stone brick base. */
	public static void pedestal(ServerLevel level, BlockPos pos, Block symbol) {
		// With the layout's pedestal positions at FLOOR_Y + 2, this base lands at Y + 1, directly
		// on the floor.
		place(level, pos.below(), Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
		place(level, pos, symbol.defaultBlockState());
	}

	private static void pavilion(ServerLevel level, BlockPos pos, Block symbol, String line1, String line2, String line3, String line4) {
		int z = pos.getZ();
		// Only the z of pos is used; every pavilion spans x -34 to -20, and 13 blocks in z around
		// the pedestal.
		fill(level, -34, Y, z - 6, -20, Y, z + 6, Blocks.SPRUCE_PLANKS);
		for (int x : new int[] { -34, -20 }) for (int dz : new int[] { -6, 6 }) fill(level, x, Y + 1, z + dz, x, Y + 6, z + dz, Blocks.STRIPPED_SPRUCE_LOG);
		fill(level, -34, Y + 6, z - 6, -20, Y + 6, z - 6, Blocks.SPRUCE_LOG);
		fill(level, -34, Y + 6, z + 6, -20, Y + 6, z + 6, Blocks.SPRUCE_LOG);
		for (int dz = -7; dz <= 7; dz++) {
			// Rise runs from 0 at the eaves (dz = ±7) to 7 at the ridge, and the roof climbs one
			// block per two steps: dz = 7 gives Y + 7, dz = 0 gives Y + 10. Even rises get stairs,
			// facing SOUTH on the north half and NORTH on the south half; odd rises get planks.
			int rise = 7 - Math.abs(dz);
			int roof = Y + 7 + rise / 2;
			BlockState tile = rise % 2 == 0
				? Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, dz < 0 ? Direction.SOUTH : Direction.NORTH)
				: Blocks.SPRUCE_PLANKS.defaultBlockState();
			// The roof overhangs the floor by one block on each side in x, from -35 to -19.
			fill(level, -35, roof, z + dz, -19, roof, z + dz, tile);
		}
		// A low stone brick wall, two blocks high, along the pavilion's west edge.
		fill(level, -34, Y + 1, z - 5, -34, Y + 2, z + 5, Blocks.STONE_BRICKS);
		pedestal(level, pos, symbol);
		// The sign hangs one block east of the pedestal, at floor level plus one, facing east.
		sign(level, pos.getX() + 1, Y + 1, z, Direction.EAST, line1, line2, line3, line4);
		place(level, -34, Y + 3, z - 4, Blocks.LANTERN);
		place(level, -34, Y + 3, z + 4, Blocks.LANTERN);
	}

	private static void gate(ServerLevel level, int x, int z, Block frame, Block pad, String line1, String line2, String line3, String line4) {
		// A pad 11 by 8 around the gate center, with a 3-wide smooth stone strip down the middle.
		fill(level, x - 5, Y, z - 4, x + 5, Y, z + 3, pad);
		fill(level, x - 1, Y, z - 4, x + 1, Y, z + 3, Blocks.SMOOTH_STONE);
		// The inner posts at x ± 2 are five high and carry a lintel at Y + 6, leaving an opening
		// three blocks wide; the outer posts at x ± 3 are three high and carry lanterns.
		for (int dx : new int[] { -2, 2 }) fill(level, x + dx, Y + 1, z, x + dx, Y + 5, z, frame);
		fill(level, x - 2, Y + 6, z, x + 2, Y + 6, z, frame);
		for (int dx : new int[] { -3, 3 }) {
			fill(level, x + dx, Y + 1, z, x + dx, Y + 3, z, frame);
			place(level, x + dx, Y + 4, z, Blocks.LANTERN);
		}
		// The sign post stands 5 blocks west and 2 north of the gate center.
		signPost(level, x - 5, z - 2, Direction.NORTH, line1, line2, line3, line4);
	}

	private static void gardens(ServerLevel level) {
		// Nine fixed tree spots, each with a 5 by 5 moss pad, a five-log trunk and a two-tier leaf
		// canopy.
		for (int[] p : new int[][] { {-30,-22},{-11,-20},{13,-20},{32,-20},{33,9},{33,22},{-11,39},{12,39},{32,39} }) {
			int x = p[0], z = p[1];
			fill(level, x - 2, Y, z - 2, x + 2, Y, z + 2, Blocks.MOSS_BLOCK);
			fill(level, x, Y + 1, z, x, Y + 5, z, Blocks.OAK_LOG);
			// Persistent leaves do not decay, even though the canopy is only partly attached to
			// the trunk.
			BlockState leaves = Blocks.OAK_LEAVES.defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
			fill(level, x - 2, Y + 4, z - 2, x + 2, Y + 5, z + 2, leaves);
			fill(level, x - 1, Y + 6, z - 1, x + 1, Y + 6, z + 1, leaves);
			place(level, x - 2, Y + 1, z - 1, Blocks.FLOWERING_AZALEA);
			place(level, x + 2, Y + 1, z + 1, Blocks.FERN);
		}
		for (int z : new int[] { -2, 18 }) {
			fill(level, 14, Y, z - 2, 18, Y, z + 2, Blocks.MOSS_BLOCK);
			place(level, 16, Y + 1, z, Blocks.AZALEA);
			place(level, 15, Y + 1, z + 1, Blocks.POPPY);
		}
		for (int z : new int[] { -6, 0, 18 }) {
			// Rows of three stairs facing SOUTH at x 30 to 32, on z -6, 0 and 18.
			for (int x = 30; x <= 32; x++) place(level, new BlockPos(x, Y + 1, z), Blocks.SPRUCE_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH));
		}
	}

	private static void lighting(ServerLevel level) {
		// Each lamp is a two-log post with a lantern on top at Y + 3.
		for (int[] p : new int[][] {{-15,-17},{15,-17},{-15,0},{15,4},{-15,20},{15,20},{-8,28},{8,28}}) {
			fill(level, p[0], Y + 1, p[1], p[0], Y + 2, p[1], Blocks.STRIPPED_SPRUCE_LOG);
			place(level, p[0], Y + 3, p[1], Blocks.LANTERN);
		}
	}

	private static void signPost(ServerLevel level, int x, int z, Direction face, String line1, String line2, String line3, String line4) {
		fill(level, x, Y + 1, z, x, Y + 2, z, Blocks.STRIPPED_SPRUCE_LOG);
		// The sign sits one step from the post in the facing direction at the post's top height;
		// NORTH puts it at z - 1.
		sign(level, x + face.getStepX(), Y + 2, z + face.getStepZ(), face, line1, line2, line3, line4);
	}

	private static void sign(ServerLevel level, int x, int y, int z, Direction face, String line1, String line2, String line3, String line4) {
		BlockPos p = new BlockPos(x, y, z);
		place(level, p, Blocks.OAK_WALL_SIGN.defaultBlockState().setValue(WallSignBlock.FACING, face));
		// Text is written only if the placed block actually has a sign block entity.
		if (level.getBlockEntity(p) instanceof SignBlockEntity sign) {
			List<Component> lines = List.of(Component.literal(line1), Component.literal(line2), Component.literal(line3), Component.literal(line4));
			// The same four lines serve as both the raw and filtered text, in white with glowing
			// text, on both faces.
			SignText text = new SignText(lines, lines, DyeColor.WHITE, true);
			sign.setText(text, SignTextSlot.FRONT);
			sign.setText(text, SignTextSlot.BACK);
			// Waxing keeps players from editing the text.
			sign.setWaxed(true);
			sign.setChanged();
			// Pushes the new text to clients, since the block state itself may not have changed.
			level.sendBlockUpdated(p, level.getBlockState(p), level.getBlockState(p), Block.UPDATE_ALL);
		}
	}

	private static void place(ServerLevel level, int x, int y, int z, Block b) {
		place(level, new BlockPos(x, y, z), b.defaultBlockState());
	}

	/** Idempotent write that skips unchanged states and sets blocks without neighbor updates or drops. */
	private static void place(ServerLevel level, BlockPos p, BlockState s) {
		// Full state equality decides the skip, so a stair with a different facing is still
		// rewritten.
		if (!level.getBlockState(p).equals(s)) level.setBlock(p, s, 50);
	}

	private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, Block b) {
		fill(level, x0, y0, z0, x1, y1, z1, b.defaultBlockState());
	}

	private static void fill(ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
		// Both corners are inclusive, so equal corners write exactly one block.
		for (BlockPos p : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) place(level, p, s);
	}
}
