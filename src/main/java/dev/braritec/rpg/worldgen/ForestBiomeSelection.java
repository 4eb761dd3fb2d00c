/*
 * Maps an underlying biome id and its climate values to one of three replacement regions, or keeps
 * the original.
 */
package dev.braritec.rpg.worldgen;

public final class ForestBiomeSelection {
	public enum Region {
		ORIGINAL,
		WISHING_FOREST,
		SUNLIT_VALE,
		SALINE_CAVERNS
	}

	private ForestBiomeSelection() {
	}

	public static Region select(String original, int quartY, float weirdness, float erosion, float humidity,
			float forestMinimum, float valeMinimum, float saltMaximum) {
		// NaN or infinite climate values always keep the original biome.
		if (!Float.isFinite(weirdness) || !Float.isFinite(erosion) || !Float.isFinite(humidity))
			return Region.ORIGINAL;
		// quartY counts four-block cells, so quartY < 10 means block y below 40. Humidity must
		// also be under saltMaximum.
		if (original.equals("minecraft:dripstone_caves") && quartY < 10 && humidity < saltMaximum)
			return Region.SALINE_CAVERNS;
		// Every threshold here is inclusive: weirdness equal to forestMinimum already yields the
		// forest.
		if ((original.equals("minecraft:forest") || original.equals("minecraft:birch_forest")
				|| original.equals("minecraft:old_growth_birch_forest")) && weirdness >= forestMinimum)
			return Region.WISHING_FOREST;
		if ((original.equals("minecraft:plains") || original.equals("minecraft:sunflower_plains")
				|| original.equals("minecraft:meadow")) && erosion >= valeMinimum)
			return Region.SUNLIT_VALE;
		return Region.ORIGINAL;
	}
}
