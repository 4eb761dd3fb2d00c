/*
 * Immutable lobby and duel-queue settings read from JVM system properties. Every integer setting
 * is range-checked when the record is built, so a bad value throws before anything uses it.
 */
package dev.braritec.rpg.official;

record OfficialLobbyConfig(
	boolean enabled,
	int queueCapacity,
	int arenaSlots,
	int countdownTicks,
	int matchDurationTicks,
	boolean rated,
	boolean buildLayout
) {
	OfficialLobbyConfig {
		if (queueCapacity < 2 || queueCapacity > 1000) throw new IllegalArgumentException("Invalid duel queue capacity");
		if (arenaSlots < 1 || arenaSlots > 32) throw new IllegalArgumentException("Invalid arena slots");
		// At 20 ticks per second the countdown may be 1 to 60 seconds and a match 1 to 60 minutes.
		if (countdownTicks < 20 || countdownTicks > 1200) throw new IllegalArgumentException("Invalid duel countdown");
		if (matchDurationTicks < 1200 || matchDurationTicks > 72000) throw new IllegalArgumentException("Invalid duel duration");
	}

	static OfficialLobbyConfig fromSystemProperties() {
		// enabled defaults to false, because Boolean.getBoolean is true only for the string true;
		// rated and buildLayout default to true. Integer.getInteger falls back to its default when
		// a property is missing or not a number, giving 5 seconds of countdown and 5 minutes of
		// match.
		return new OfficialLobbyConfig(
			Boolean.getBoolean("braritec.official.lobby.enabled"),
			Integer.getInteger("braritec.official.duel.queueCapacity", 24),
			Integer.getInteger("braritec.official.duel.arenaSlots", 4),
			Integer.getInteger("braritec.official.duel.countdownTicks", 100),
			Integer.getInteger("braritec.official.duel.matchDurationTicks", 6_000),
			Boolean.parseBoolean(System.getProperty("braritec.official.duel.rated", "true")),
			Boolean.parseBoolean(System.getProperty("braritec.official.lobby.buildLayout", "true"))
		);
	}
}
