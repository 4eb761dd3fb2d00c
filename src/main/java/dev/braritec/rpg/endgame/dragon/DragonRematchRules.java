/*
 * Fixed timings, in ticks, and pure geometry tests for the dragon rematch: circular areas, a
 * ring-shaped wave, a straight sweep lane, and the attack rotation. Every test depends only on its
 * arguments, so the results are deterministic.
 */
package dev.braritec.rpg.endgame.dragon;

/** Deterministic constants and geometry for the optional End dragon rematch. */
public final class DragonRematchRules {
	public static final int ARENA_RADIUS = 160;
	public static final int CHANNEL_TICKS = 60;
	public static final int WARNING_TICKS = 60;
	public static final int VOTE_TICKS = 1200;
	public static final int EXPOSED_TICKS = 300;
	public static final int MAX_LANDING_TICKS = 600;
	public static final int MAX_ATTEMPT_TICKS = 36000;

	public enum Objective { CRYSTALS, SEALS, LANDING, EXPOSED }
	public enum Attack { EMBERS, WAVE, SWEEP }

	public static boolean circle(double x, double z, double centerX, double centerZ, double radius) {
		return Math.hypot(x - centerX, z - centerZ) <= radius;
	}

	public static boolean wave(double x, double z, double centerX, double centerZ) {
		double distance = Math.hypot(x - centerX, z - centerZ);
		// The wave hits a ring from 14 to 22 blocks around the center: a point 18 blocks away is
		// inside, and points 10 or 25 blocks away are not.
		return distance >= 14D && distance <= 22D;
	}

	public static boolean sweep(double x, double z, double originX, double originZ, double lookX,
			double lookZ) {
		double length = Math.hypot(lookX, lookZ);
		// A look vector of nearly zero length has no direction, so nothing is hit, and this also
		// avoids dividing by zero.
		if (length < 0.001D) {
			return false;
		}
		// along is the point's projection onto the look direction, and across is its perpendicular
		// distance from that line. With the origin at 0,0, look 1,0 and the point at 10,2, along
		// is 10 and across is 2, so the point is hit. The lane reaches 28 blocks both ways from
		// the origin.
		double along = ((x - originX) * lookX + (z - originZ) * lookZ) / length;
		double across = Math.abs((x - originX) * lookZ - (z - originZ) * lookX) / length;
		return Math.abs(along) <= 28D && across <= 3D;
	}

	public static Attack attack(int cycle, float health, float maxHealth) {
		// At or below half health the rotation moves forward by one. Cycle 0 gives EMBERS at full
		// health and WAVE at half, and floorMod keeps negative cycles in range.
		int offset = health <= maxHealth * 0.5F ? 1 : 0;
		return Attack.values()[Math.floorMod(cycle + offset, Attack.values().length)];
	}

	private DragonRematchRules() {}
}
