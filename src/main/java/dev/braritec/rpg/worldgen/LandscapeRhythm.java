/*
 * Deterministic seed-driven patterns over block x/z used by worldgen filters. density sums sine
 * waves shifted by phases taken from the seed. passage marks narrow bands where another wave sum
 * is near zero. canopy is dense ground outside those bands. landmark picks one block per 32x32
 * cell from a LinkedTerrain hash.
 */
package dev.braritec.rpg.worldgen;

import dev.braritec.rpg.industry.linked.LinkedTerrain;

public final class LandscapeRhythm {
	public static double density(long seed, int x, int z) {
		// Both phases lie in 0..4095, and density ranges roughly between -1.25 and 1.25.
		double xPhase = Math.floorMod(seed, 4096);
		double zPhase = Math.floorMod(seed >>> 16, 4096);
		return Math.sin((x + xPhase) * 0.035) * Math.cos((z - zPhase) * 0.029)
				+ 0.25 * Math.sin((x + z + xPhase) * 0.011);
	}

	public static boolean passage(long seed, int x, int z) {
		double offset = Math.floorMod(seed, 71);
		// Only points where the wave sum stays within 0.13 of zero count, which leaves thin
		// winding strips.
		return Math.abs(Math.sin((x + offset) * 0.027) + 0.55 * Math.sin((z - offset) * 0.023)) < 0.13;
	}

	public static boolean canopy(long seed, int x, int z) {
		return density(seed, x, z) > -0.20 && !passage(seed, x, z);
	}

	public static boolean landmark(long seed, int x, int z) {
		// floorDiv keeps negative coordinates in the right cell, so x -1 falls in cell -1.
		int gx = Math.floorDiv(x, 32);
		int gz = Math.floorDiv(z, 32);
		long h = LinkedTerrain.cell(seed, gx * 256, gz * 256);
		// The chosen offsets lie in 8..23 within each 32-block cell, one match per cell.
		return Math.floorMod(x, 32) == 8 + Math.floorMod(h, 16)
				&& Math.floorMod(z, 32) == 8 + Math.floorMod(h >>> 16, 16);
	}

	private LandscapeRhythm() {
	}
}
