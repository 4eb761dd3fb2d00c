/*
 * Computes a position's local temperature from biome, season, shelter, clock, rain and height, and
 * maps that temperature to an energy recovery percentage; outside the overworld both pass through
 * unchanged.
 */
package dev.braritec.rpg.season;

public final class LocalClimateRules {
	private LocalClimateRules() {
	}

	public static float temperature(
			float baseBiomeTemperature,
			float seasonalOffset,
			boolean overworld,
			boolean sheltered,
			long gameTime,
			boolean precipitation,
			int height
	) {
		if (!overworld) return baseBiomeTemperature;
		float seasonal = SeasonRules.biomeAdjustedOffset(baseBiomeTemperature, seasonalOffset)
				* (sheltered ? 0.45F : 1.0F);
		long dayTick = Math.floorMod(gameTime, 24_000L);
		float timeOfDay = dayTick >= 13_000L && dayTick <= 23_000L ? -0.04F : 0.0F;
		float weather = precipitation ? -0.06F : 0.0F;
		// Cooling starts above height 96 and is capped at -0.18, reached at 186; for example,
		// height 150 gives -0.108.
		float altitude = Math.max(-0.18F, -Math.max(0, height - 96) * 0.002F);
		return baseBiomeTemperature + seasonal + (sheltered ? timeOfDay * 0.35F + weather * 0.2F : timeOfDay + weather) + altitude;
	}

	public static int energyRecoveryPercent(
			boolean overworld,
			boolean sheltered,
			float localTemperature
	) {
		if (!overworld || sheltered) return 100;
		if (localTemperature < 0.0F) return 75;
		if (localTemperature >= 1.65F) return 85;
		return 100;
	}
}
