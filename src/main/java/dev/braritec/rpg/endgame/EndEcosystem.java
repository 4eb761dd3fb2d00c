/*
 * Defines the three outer End ecosystems, each paired with its sanctuary structure. Choosing an
 * ecosystem and a site seed is a deterministic function of the world seed and the chunk
 * coordinates.
 */
package dev.braritec.rpg.endgame;

import net.minecraft.world.level.ChunkPos;

public enum EndEcosystem {
	CHORUS_WILDS("chorus_wilds", "end_chorus_sanctum"),
	RESONANT_BARRENS("resonant_barrens", "end_resonance_vault"),
	OBSIDIAN_REACHES("obsidian_reaches", "end_obsidian_watch");

	public static final int MIN_OUTER_CHUNK_RADIUS = 32;

	private final String id;
	private final String sanctuaryPath;

	EndEcosystem(String id, String sanctuaryPath) { this.id = id; this.sanctuaryPath = sanctuaryPath; }
	public String id() { return id; }
	public String structureId() { return "braritec_rpg:" + sanctuaryPath; }

	public static boolean isOuterEnd(ChunkPos chunk) {
		// Uses the larger of the two chunk distances from the origin. Chunk (-32, 5) is outer;
		// chunk (31, 31) is not.
		return Math.max(Math.abs(chunk.x()), Math.abs(chunk.z())) >= MIN_OUTER_CHUNK_RADIUS;
	}

	public static EndEcosystem select(long worldSeed, ChunkPos chunk) {
		// The 64-bit hash is folded into an int and floorMod is used, so a negative hash still
		// maps to an index from 0 to 2.
		long mixed = mix(worldSeed ^ chunk.x() * 0x9E3779B97F4A7C15L ^ chunk.z() * 0xC2B2AE3D27D4EB4FL);
		return values()[Math.floorMod((int) (mixed ^ (mixed >>> 32)), values().length)];
	}

	public static long siteSeed(long worldSeed, ChunkPos chunk) {
		return mix(worldSeed + chunk.x() * 7146057691288625177L + chunk.z() * 0x94D049BB133111EBL);
	}

	/**
	 * Alternating xor-shifts and multiplications spread every input bit across the output, so
	 * neighbouring chunks get unrelated values.
	 */
	private static long mix(long value) {
		value ^= value >>> 30;
		value *= 0xBF58476D1CE4E5B9L;
		value ^= value >>> 27;
		value *= 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}
}
