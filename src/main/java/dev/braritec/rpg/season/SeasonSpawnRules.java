/*
 * Swaps an already chosen mob for a seasonal variant at a fixed chance, using a hashed salt so the
 * same salt always gives the same outcome.
 */
package dev.braritec.rpg.season;

import dev.braritec.rpg.spawn.SpawnDirector;

/** Seasonal substitutions for an already selected species. */
public final class SeasonSpawnRules {
	private SeasonSpawnRules() {
	}

	public static String species(Season season, SpawnDirector.BiomeGroup biome, String selected, long salt) {
		if (season == null || biome == null || selected == null || selected.isBlank()) {
			throw new IllegalArgumentException("Invalid seasonal spawn query");
		}
		// remainderUnsigned keeps the roll in 0..99 even when the mixed value is negative; for
		// example, in a summer desert a zombie becomes a husk at 69 but not at 70.
		int hundredths = (int) Long.remainderUnsigned(mix(salt), 100L);
		return switch (season) {
			case SPRING -> biome == SpawnDirector.BiomeGroup.SWAMP
					&& selected.equals("minecraft:skeleton") && hundredths < 45
					? "minecraft:bogged"
					: selected;
			case SUMMER -> biome == SpawnDirector.BiomeGroup.DESERT
					&& selected.equals("minecraft:zombie") && hundredths < 70
					? "minecraft:husk"
					: selected;
			case AUTUMN -> biome == SpawnDirector.BiomeGroup.SWAMP
					&& selected.equals("minecraft:zombie") && hundredths < 8
					? "minecraft:witch"
					: selected;
			case WINTER -> biome == SpawnDirector.BiomeGroup.GENERAL
					&& selected.equals("minecraft:skeleton") && hundredths < 45
					? "minecraft:stray"
					: selected;
		};
	}

	/**
	 * Scrambles the salt's bits so that nearby salts give unrelated rolls.
	 */
	private static long mix(long value) {
		value ^= value >>> 30;
		value *= 0xbf58476d1ce4e5b9L;
		value ^= value >>> 27;
		value *= 0x94d049bb133111ebL;
		return value ^ (value >>> 31);
	}
}
