/*
 * Turns the game clock into a season, progress fractions, a sinusoidal temperature offset and days
 * remaining, and supplies the biome sensitivity, crop growth and crop roll rules built on those
 * values. Every method is a pure function of its arguments, and the Snapshot record rejects
 * out-of-range fields so callers can rely on them.
 */
package dev.braritec.rpg.season;

/**
 * Pure deterministic seasonal calculations.
 */
public final class SeasonRules {
	public static final long TICKS_PER_DAY = 24_000L;
	public static final int SEASONS_PER_YEAR = 4;
	public static final float DEFAULT_MAX_TEMPERATURE_OFFSET = 0.35F;

	private SeasonRules() {
	}

	public static Snapshot snapshot(long gameTime, int daysPerSeason) {
		return snapshot(gameTime, daysPerSeason, DEFAULT_MAX_TEMPERATURE_OFFSET);
	}

	public static Snapshot snapshot(long gameTime, int daysPerSeason, double maximumTemperatureOffset) {
		if (daysPerSeason < 1) throw new IllegalArgumentException("Season length must be positive");
		if (!Double.isFinite(maximumTemperatureOffset) || maximumTemperatureOffset < 0.0D) {
			throw new IllegalArgumentException("Season temperature offset must be finite and non-negative");
		}
		// multiplyExact throws ArithmeticException rather than wrapping when a huge season length
		// overflows a long.
		long ticksPerSeason = Math.multiplyExact((long) daysPerSeason, TICKS_PER_DAY);
		long ticksPerYear = Math.multiplyExact(ticksPerSeason, SEASONS_PER_YEAR);
		// floorMod keeps negative game times in range; with 2 days per season, seasons are 48000
		// ticks and the year 192000, so gameTime 100000 falls in season index 2 with 4000 ticks
		// elapsed.
		long yearTick = Math.floorMod(gameTime, ticksPerYear);
		int seasonIndex = (int) (yearTick / ticksPerSeason);
		long intraSeasonTick = yearTick % ticksPerSeason;
		double seasonProgress = intraSeasonTick / (double) ticksPerSeason;
		double yearProgress = yearTick / (double) ticksPerYear;

		// Sine over the year: neutral at spring start, warmest at summer start, coldest at winter start.
		float offset = (float) (Math.sin(yearProgress * Math.PI * 2.0D) * maximumTemperatureOffset);
		// Counts down including the current day, so it never drops below 1; in that example, day 0
		// of 2 leaves 2 remaining and the last day leaves 1.
		int daysRemaining = daysPerSeason - Math.min(daysPerSeason - 1, (int) (intraSeasonTick / TICKS_PER_DAY));
		return new Snapshot(
				Season.values()[seasonIndex],
				seasonProgress,
				yearProgress,
				offset,
				daysRemaining
		);
	}

	/**
	 * Harsh biomes resist seasonal extremes; temperate biomes respond fully.
	 */
	public static float biomeAdjustedOffset(float baseBiomeTemperature, float seasonalOffset) {
		// For example, base 0.8 keeps the full offset, 0.2 or 1.3 keeps 55%, and 0.1 or 1.6 keeps
		// 20%.
		float sensitivity = baseBiomeTemperature < 0.15F || baseBiomeTemperature >= 1.5F
				? 0.20F
				: baseBiomeTemperature < 0.35F || baseBiomeTemperature >= 1.2F
				? 0.55F
				: 1.0F;
		return seasonalOffset * sensitivity;
	}

	/**
	 * Extreme-temperature biomes are unaffected by the seasonal crop modifier.
	 */
	public static int cropGrowthPercent(
			Season season,
			float baseBiomeTemperature,
			int summerPercent,
			int autumnPercent,
			int winterPercent
	) {
		if (season == null) throw new IllegalArgumentException("Season is required");
		if (baseBiomeTemperature < 0.15F || baseBiomeTemperature >= 1.5F) return 100;
		return switch (season) {
			case SPRING -> 100;
			case SUMMER -> summerPercent;
			case AUTUMN -> autumnPercent;
			case WINTER -> winterPercent;
		};
	}

	public static boolean permitsCropRandomTick(int growthPercent, int randomRollHundredths) {
		if (growthPercent < 0 || growthPercent > 100 ||
				randomRollHundredths < 0 || randomRollHundredths >= 100) {
			throw new IllegalArgumentException("Invalid seasonal crop roll");
		}
		// A roll in 0..99 passes when below the percentage, so 60 lets 60 of the 100 possible
		// rolls through and 0 blocks every tick.
		return randomRollHundredths < growthPercent;
	}

	/**
	 * Converts the remaining-days field into the one-based day shown to players.
	 */
	public static int daysElapsedInSeason(Snapshot snapshot, int daysPerSeason) {
		// Inverts the countdown: 2 remaining of 2 days gives day 1, and the clamp keeps the result
		// within 1..daysPerSeason if the length passed differs from the snapshot's.
		return Math.min(daysPerSeason, Math.max(1, daysPerSeason - snapshot.daysRemaining() + 1));
	}

	public record Snapshot(
			Season season,
			double seasonProgress,
			double yearProgress,
			float temperatureOffset,
			int daysRemaining
	) {
		public Snapshot {
			if (season == null || seasonProgress < 0.0D || seasonProgress >= 1.0D ||
					yearProgress < 0.0D || yearProgress >= 1.0D || daysRemaining < 1) {
				throw new IllegalArgumentException("Invalid season snapshot");
			}
		}
	}
}
