/*
 * Collects the constants of the MMR ladder: starting ratings, Elo defaults, classification and
 * retention sizes, PvE anti-farming limits, assist thresholds and the repeat-encounter scaling.
 */
package dev.braritec.rpg.mmr;

/** Fixed values and defaults for the MMR ladder. */
public final class MmrRules {
	public static final int INITIAL_PLAYER_MMR = 0;
	public static final int INITIAL_MOB_MMR = 1_000;
	/**
	 * One point per this many credited hostile kills; MmrProfile keeps progress in 0–9 to match
	 * this value.
	 */
	public static final int HOSTILE_KILLS_PER_PLAYER_POINT = 10;
	public static final int HOSTILE_MMR_LOSS_ON_PLAYER_KILL = 1;
	public static final int EXTERNAL_FLUSH_INTERVAL_TICKS = 20;
	public static final int EXTERNAL_FLUSH_RETRY_TICKS = 200;

	public static final int DEFAULT_ELO_K = 32;
	public static final double DEFAULT_ELO_DIVISOR = 400.0D;
	/**
	 * An unclassified player becomes classified once this many classification matches are counted.
	 */
	public static final int DEFAULT_PROVISIONAL_COMBATS_REQUIRED = 10;
	public static final int DEFAULT_MAX_PROVISIONAL_CREDITS_PER_PAIR = 2;

	public static final int TOP_LIMIT = 10;
	public static final int PROCESSED_RESULT_RETENTION = 1_024;
	public static final int SATURATED_PAIR_ENCOUNTERS = 4;

	// PvE anti-farming defaults.
	public static final long DEFAULT_PVE_CREDIT_WINDOW_MILLIS = 10L * 60L * 1000L;
	/**
	 * The overall window above is 600,000 ms, ten minutes; the area window is half that, 300,000
	 * ms.
	 */
	public static final long DEFAULT_PVE_AREA_WINDOW_MILLIS = 5L * 60L * 1000L;
	public static final int DEFAULT_PVE_MAX_CREDITS_PER_WINDOW = 20;
	public static final int DEFAULT_PVE_MAX_CREDITS_PER_SPECIES = 5;
	public static final int DEFAULT_PVE_MAX_CREDITS_PER_AREA = 6;
	public static final int DEFAULT_PVE_MAX_SPAWNER_CREDITS_PER_SPECIES = 2;
	public static final int DEFAULT_PVE_AREA_BLOCK_SIZE = 32;

	public static final long DEFAULT_COMBAT_TAG_MILLIS = 15_000L;
	public static final double DEFAULT_ASSIST_MIN_DAMAGE = 4.0D;
	public static final double DEFAULT_ASSIST_MIN_SHARE = 0.20D;
	// Assists receive a quarter of the full player-vs-player result.
	public static final double DEFAULT_ASSIST_MMR_SHARE = 0.25D;
	public static final int DEFAULT_MAX_ASSISTS_PER_DEFEAT = 3;
	/**
	 * 86,400,000 ms, one day.
	 */
	public static final long DEFAULT_RECENT_TEAM_BLOCK_MILLIS = 24L * 60L * 60L * 1000L;

	private static final double[] DEFAULT_REPEAT_FACTORS = {1.0, 0.75, 0.50, 0.25, 0.0};

	private MmrRules() {
	}

	public static double repeatFactor(int previousRatedEncounters) {
		if (previousRatedEncounters < 0) throw new IllegalArgumentException("Previous encounters cannot be negative");
		// The count is clamped to the last factor: 0 earlier encounters give 1.0, 2 give 0.50, and
		// 4 or more give 0.0.
		return DEFAULT_REPEAT_FACTORS[Math.min(previousRatedEncounters, DEFAULT_REPEAT_FACTORS.length - 1)];
	}
}
