/*
 * Accepts a watchtower height range only within 65-160 and at most six blocks tall. For example,
 * 70-76 passes and 70-77 fails.
 */
package dev.braritec.rpg.worldgen;

public final class ForestStructurePlacementRules {
	private ForestStructurePlacementRules() {
	}

	public static boolean watchtowerFits(int minimum, int maximum) {
		return minimum >= 65 && maximum <= 160 && maximum >= minimum && maximum - minimum <= 6;
	}
}
