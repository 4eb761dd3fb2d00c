/*
 * Holds the fixed table of Nether and End ore variants and the rules for where a variant may
 * generate. Each Variant row carries a registry path, home dimension, ore family, XP range, tool
 * tier, placement counts, vein size and height band. Ore block creation and registration code
 * reads these rows. canGenerate relies on inRealm to match a variant's dimension against the
 * current level identifier.
 */
package dev.braritec.rpg.mineral;

import java.util.List;

public final class DimensionOreCatalog {
	/**
	 * The components attempts and rarity are the two placement counts. Within the table, each row
	 * sets at most one of them above zero.
	 */
	public record Variant(String path, String dimension, String family, int minXp, int maxXp, int toolTier,
			int attempts, int rarity, int veinSize, int minY, int maxY) {
		/**
		 * Namespaced identifier shared by the block, item and placed feature, for example
		 * braritec_rpg:end_iron_ore.
		 */
		public String id() {
			return "braritec_rpg:" + path;
		}

		/**
		 * A row with both counts at zero reports false. nether_star_iron_ore,
		 * nether_chorus_crystal_ore and end_ancient_debris_ore are such rows.
		 */
		public boolean generates() {
			return attempts > 0 || rarity > 0;
		}
	}

	public static final List<Variant> VARIANTS = List.of(
			new Variant("nether_coal_ore", "nether", "coal", 0, 2, 0, 2, 0, 6, 24, 96),
			new Variant("nether_iron_ore", "nether", "iron", 0, 0, 1, 2, 0, 4, 8, 64),
			new Variant("nether_copper_ore", "nether", "copper", 0, 0, 1, 1, 0, 5, 32, 104),
			new Variant("nether_redstone_ore", "nether", "redstone", 1, 5, 2, 1, 0, 4, 8, 32),
			new Variant("nether_lapis_ore", "nether", "lapis", 2, 5, 1, 1, 0, 4, 16, 64),
			new Variant("nether_emerald_ore", "nether", "emerald", 3, 7, 2, 0, 24, 2, 32, 80),
			new Variant("nether_diamond_ore", "nether", "diamond", 3, 7, 2, 0, 24, 2, 8, 24),
			new Variant("nether_amethyst_ore", "nether", "amethyst", 2, 4, 2, 0, 8, 3, 16, 80),
			new Variant("nether_tin_ore", "nether", "tin", 0, 0, 1, 1, 0, 4, 32, 96),
			new Variant("nether_silver_ore", "nether", "silver", 1, 1, 2, 1, 0, 4, 8, 48),
			new Variant("nether_rock_salt_ore", "nether", "rock_salt", 0, 0, 1, 1, 0, 4, 48, 112),
			new Variant("nether_saltpeter_ore", "nether", "saltpeter", 0, 0, 1, 0, 3, 4, 32, 104),
			new Variant("nether_star_iron_ore", "nether", "star_iron", 5, 5, 3, 0, 0, 2, 8, 24),
			new Variant("nether_chorus_crystal_ore", "nether", "chorus_crystal", 5, 5, 3, 0, 0, 2, 8, 24),
			new Variant("end_coal_ore", "end", "coal", 0, 2, 0, 1, 0, 5, 24, 72),
			new Variant("end_iron_ore", "end", "iron", 0, 0, 1, 1, 0, 4, 16, 64),
			new Variant("end_copper_ore", "end", "copper", 0, 0, 1, 1, 0, 4, 24, 72),
			new Variant("end_gold_ore", "end", "gold", 0, 0, 2, 1, 0, 5, 16, 64),
			new Variant("end_redstone_ore", "end", "redstone", 1, 5, 2, 1, 0, 5, 16, 56),
			new Variant("end_lapis_ore", "end", "lapis", 2, 5, 1, 0, 2, 4, 24, 72),
			new Variant("end_emerald_ore", "end", "emerald", 3, 7, 2, 0, 16, 2, 32, 72),
			new Variant("end_diamond_ore", "end", "diamond", 3, 7, 2, 0, 16, 2, 16, 48),
			new Variant("end_quartz_ore", "end", "quartz", 2, 5, 0, 1, 0, 5, 24, 80),
			new Variant("end_amethyst_ore", "end", "amethyst", 2, 4, 2, 0, 6, 3, 24, 72),
			new Variant("end_ancient_debris_ore", "end", "ancient_debris", 0, 0, 3, 0, 0, 2, 16, 48),
			new Variant("end_tin_ore", "end", "tin", 0, 0, 1, 1, 0, 4, 24, 72),
			new Variant("end_silver_ore", "end", "silver", 1, 1, 2, 0, 2, 4, 16, 64),
			new Variant("end_rock_salt_ore", "end", "rock_salt", 0, 0, 1, 1, 0, 4, 32, 72),
			new Variant("end_saltpeter_ore", "end", "saltpeter", 0, 0, 1, 0, 4, 3, 24, 72),
			new Variant("end_star_iron_ore", "end", "star_iron", 5, 5, 3, 0, 16, 3, 16, 56));

	private DimensionOreCatalog() {
	}

	/**
	 * Only nether and end variants can pass. End variants also need a squared horizontal distance
	 * of at least 1,000,000. For example, x=600 and z=800 give 360000+640000, which is exactly
	 * enough. The long casts keep large coordinates from overflowing int.
	 */
	public static boolean canGenerate(String variantDimension, String currentDimension, int x, int z) {
		if (!"nether".equals(variantDimension) && !"end".equals(variantDimension)) return false;
		if (!inRealm(variantDimension, currentDimension)) return false;
		// End ores only generate at least 1000 blocks from the origin
		return !"end".equals(variantDimension) || (long) x * x + (long) z * z >= 1_000_000L;
	}

	/**
	 * Matches the vanilla level plus the two season levels for a realm. For example, nether
	 * accepts minecraft:the_nether, braritec_rpg:season_hardcore_nether and
	 * braritec_rpg:season_uhc_nether.
	 */
	public static boolean inRealm(String realm, String dimension) {
		// Any realm outside the three known names matches no dimension.
		if (!List.of("overworld", "nether", "end").contains(realm)) return false;
		String vanilla = "minecraft:" + (realm.equals("overworld") ? realm : "the_" + realm);
		return vanilla.equals(dimension)
				|| ("braritec_rpg:season_hardcore_" + realm).equals(dimension)
				|| ("braritec_rpg:season_uhc_" + realm).equals(dimension);
	}
}
