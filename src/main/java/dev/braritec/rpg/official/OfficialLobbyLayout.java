/*
 * Fixed coordinates for the lobby court, plus pure position tests with no world access: playable
 * bounds, portal entry, nearness to a portal or pedestal, and the hint zone for a point. The
 * builder reads the same constants, so the placed blocks and these checks line up.
 */
package dev.braritec.rpg.official;

import net.minecraft.core.BlockPos;

/** Pure geometry for the bounded official lobby court. */
public final class OfficialLobbyLayout {
	public static final int VERSION = 4;
	public static final int FLOOR_Y = 64;
	public static final int PORTAL_Z = 32;
	public static final int SURVIVAL_PORTAL_X = 0;
	public static final int DUEL_PORTAL_X = SURVIVAL_PORTAL_X + 24;
	public static final int MIN_X = -38;
	/**
	 * Works out to 38, mirroring MIN_X across the x origin.
	 */
	public static final int MAX_X = DUEL_PORTAL_X + 14;
	public static final int MIN_Z = -26;
	public static final int MAX_Z = 44;
	public static final double SPAWN_X = SURVIVAL_PORTAL_X + 0.5;
	public static final double SPAWN_Y = FLOOR_Y + 1.0;
	public static final double SPAWN_Z = -18.5;
	public static final double DUEL_RETURN_Z = 28.5;

	/**
	 * Pedestal symbol blocks sit at FLOOR_Y + 2, with their bases one block lower on the floor.
	 */
	public static final BlockPos CLASSES = new BlockPos(-27, FLOOR_Y + 2, 8);
	public static final BlockPos TNTRUN = new BlockPos(-27, FLOOR_Y + 2, 28);
	public static final BlockPos WAVES = new BlockPos(-27, FLOOR_Y + 2, -12);
	public static final int SHOP_DISPLAY_X = DUEL_PORTAL_X;
	public static final int SHOP_DISPLAY_Z = -8;

	/**
	 * With the display at x 24 and z -8, the shop zone spans x 18 to 32, z -15 to -1 and y 64.5 to
	 * 75.5.
	 */
	static final Zone SHOP = new Zone(SHOP_DISPLAY_X - 6, SHOP_DISPLAY_X + 8, FLOOR_Y + 0.5, FLOOR_Y + 11.5, SHOP_DISPLAY_Z - 7, SHOP_DISPLAY_Z + 7);
	static final Zone FUTURE_MODES = new Zone(-35, -19, FLOOR_Y + 0.5, FLOOR_Y + 11.5, -19, 35);

	private OfficialLobbyLayout() {}

	public static boolean insideBounds(BlockPos p) {
		// Tests the block's center point.
		return insideBounds(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
	}

	public static boolean insideBounds(double x, double y, double z) {
		// Three boxes OR'd together. The first is the court interior, kept half a block inside the
		// walls at heights 64.5 to 75.5. The other two have fixed bounds, one east of the court
		// reaching y 79 and one south reaching y 80.
		return x >= MIN_X + 0.5 && x <= MAX_X - 0.5 && z >= MIN_Z + 0.5 && z <= MAX_Z - 0.5 && y >= FLOOR_Y + 0.5 && y <= FLOOR_Y + 11.5
			|| x >= 37 && x <= 79 && z >= -24 && z <= 44 && y >= FLOOR_Y + 0.5 && y <= 79
			|| x >= -23 && x <= 24 && z >= 43 && z <= 74 && y >= FLOOR_Y + 0.5 && y <= 80;
	}

	public static boolean insidePortal(double x, double y, double z, int centerX) {
		return insidePortalAt(x, y, z, centerX, PORTAL_Z);
	}

	public static boolean insidePortalAt(double x, double y, double z, int centerX, int centerZ) {
		// For center x 0 at PORTAL_Z, this accepts x from -0.85 to 1.85, z from 31.4 to 33.6 and y
		// from 64.5 to 69.5.
		return Math.abs(x - (centerX + 0.5)) <= 1.35 && y >= FLOOR_Y + 0.5 && y <= FLOOR_Y + 5.5 && Math.abs(z - (centerZ + 0.5)) <= 1.1;
	}

	static boolean nearPortal(double x, double y, double z, int centerX) {
		double dx = x - centerX - 0.5;
		double dy = y - (FLOOR_Y + 1);
		double dz = z - PORTAL_Z - 0.5;
		// Within 6 blocks (36 squared) of the portal's center point one block above the floor,
		// edge included.
		return dx * dx + dy * dy + dz * dz <= 36;
	}

	public static boolean nearPedestal(double x, double y, double z, BlockPos pos) {
		double dx = x - pos.getX() - 0.5;
		double dy = y - (FLOOR_Y + 1);
		double dz = z - pos.getZ() - 0.5;
		// Strictly under 3 blocks; height is measured from FLOOR_Y + 1, not from the pedestal's
		// own y.
		return dx * dx + dy * dy + dz * dz < 9;
	}

	public static boolean pedestalHit(BlockPos hit, BlockPos pedestal) {
		// A squared distance of at most 2 admits the pedestal, its 6 face neighbors and 12 edge
		// neighbors, but not its 8 corner neighbors at 3.
		return hit.distSqr(pedestal) <= 2;
	}

	static Hint hintAt(double x, double y, double z) {
		// The first match wins, so the portal checks take precedence over the zones.
		if (nearPortal(x, y, z, SURVIVAL_PORTAL_X)) return Hint.SURVIVAL;
		if (nearPortal(x, y, z, DUEL_PORTAL_X)) return Hint.DUEL;
		if (SHOP.contains(x, y, z)) return Hint.SHOP;
		if (FUTURE_MODES.contains(x, y, z)) return Hint.FUTURE_MODES;
		return Hint.NONE;
	}

	enum Hint { NONE, SURVIVAL, DUEL, SHOP, FUTURE_MODES, WORKSHOP, LIBRARY, STATION, HELP, PRACTICE }

	record Zone(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {
		Zone {
			// Equal bounds are allowed, giving a zero-thickness zone.
			if (minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("Invalid official lobby zone");
		}

		boolean contains(double x, double y, double z) {
			return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
		}
	}
}
