/*
 * Decides whether one PvE kill may earn MMR credit by counting the player's earlier accepted
 * credits inside time windows and comparing the counts with Settings limits. The short evaluate
 * uses the MmrRules defaults; the full one validates its inputs, tallies matching events in a
 * single pass and returns the first limit already reached.
 */
package dev.braritec.rpg.mmr;

import java.util.Collection;
import java.util.UUID;

/**
 * Deterministic anti-farming gate for PvE MMR. It reads the given credit
 * events plus one candidate and never mutates storage.
 */
public final class MmrPveCreditPolicy {
	private MmrPveCreditPolicy() {
	}

	public static Decision evaluate(
		Collection<PveCreditEvent> recentAcceptedCredits,
		UUID playerId,
		String speciesId,
		String areaId,
		boolean spawnerLike,
		long creditedAtMillis
	) {
		return evaluate(
			recentAcceptedCredits,
			playerId,
			speciesId,
			areaId,
			spawnerLike,
			creditedAtMillis,
			Settings.defaults()
		);
	}

	public static Decision evaluate(
		Collection<PveCreditEvent> recentAcceptedCredits,
		UUID playerId,
		String speciesId,
		String areaId,
		boolean spawnerLike,
		long creditedAtMillis,
		Settings settings
	) {
		if (
			recentAcceptedCredits == null
			|| playerId == null
			|| speciesId == null
			|| speciesId.isBlank()
			|| areaId == null
			|| areaId.isBlank()
			|| creditedAtMillis < 0L
			|| settings == null
		) {
			throw new IllegalArgumentException("Invalid PvE credit query");
		}

		// Windows end at creditedAtMillis and never start below 0; an event exactly at a window
		// start still counts. Area counting also needs the credit window, so the area window in
		// effect is the shorter of the two.
		long windowStart = Math.max(0L, creditedAtMillis - settings.creditWindowMillis());
		long areaWindowStart = Math.max(0L, creditedAtMillis - settings.areaWindowMillis());
		int totalCredits = 0;
		int speciesCredits = 0;
		int areaCredits = 0;
		int spawnerCredits = 0;

		for (PveCreditEvent event : recentAcceptedCredits) {
			// Events of other players are skipped, so the collection may hold several players'
			// credits.
			if (!event.playerId().equals(playerId)) continue;
			if (event.creditedAtMillis() < windowStart) continue;

			totalCredits++;
			if (event.speciesId().equals(speciesId)) {
				speciesCredits++;
				// Spawner credits are counted only within the same species, matching
				// maxSpawnerCreditsPerSpecies.
				if (event.spawnerLike()) spawnerCredits++;
			}
			if (event.areaId().equals(areaId) && event.creditedAtMillis() >= areaWindowStart) {
				areaCredits++;
			}
		}

		// Prior counts are compared with >=, so the candidate passes only while a count is below
		// its cap: with defaults, 4 earlier same-species credits still allow a fifth, while 5 give
		// SPECIES_LIMIT.
		if (totalCredits >= settings.maxCreditsPerWindow()) return Decision.GLOBAL_LIMIT;
		if (speciesCredits >= settings.maxCreditsPerSpecies()) return Decision.SPECIES_LIMIT;
		if (areaCredits >= settings.maxCreditsPerArea()) return Decision.AREA_LIMIT;
		// Applies only to spawner-like candidates; with a spawner cap of 0, every spawner-like
		// kill that passes the other limits is refused.
		if (spawnerLike && spawnerCredits >= settings.maxSpawnerCreditsPerSpecies()) return Decision.SPAWNER_LIMIT;
		return Decision.CREDIT;
	}

	/** Window lengths are in milliseconds. */
	public record Settings(
		long creditWindowMillis,
		long areaWindowMillis,
		int maxCreditsPerWindow,
		int maxCreditsPerSpecies,
		int maxCreditsPerArea,
		int maxSpawnerCreditsPerSpecies
	) {
		public Settings {
			// Species and area caps may not exceed the overall cap, and the spawner cap may not
			// exceed the species cap; only the spawner cap may be 0.
			if (
				creditWindowMillis < 1L
				|| areaWindowMillis < 1L
				|| maxCreditsPerWindow < 1
				|| maxCreditsPerSpecies < 1
				|| maxCreditsPerSpecies > maxCreditsPerWindow
				|| maxCreditsPerArea < 1
				|| maxCreditsPerArea > maxCreditsPerWindow
				|| maxSpawnerCreditsPerSpecies < 0
				|| maxSpawnerCreditsPerSpecies > maxCreditsPerSpecies
			) {
				throw new IllegalArgumentException("Invalid PvE credit settings");
			}
		}

		public static Settings defaults() {
			return new Settings(
				MmrRules.DEFAULT_PVE_CREDIT_WINDOW_MILLIS,
				MmrRules.DEFAULT_PVE_AREA_WINDOW_MILLIS,
				MmrRules.DEFAULT_PVE_MAX_CREDITS_PER_WINDOW,
				MmrRules.DEFAULT_PVE_MAX_CREDITS_PER_SPECIES,
				MmrRules.DEFAULT_PVE_MAX_CREDITS_PER_AREA,
				MmrRules.DEFAULT_PVE_MAX_SPAWNER_CREDITS_PER_SPECIES
			);
		}
	}

	/** Limits are checked in a fixed order; the first failed one wins. */
	public enum Decision {
		CREDIT,
		GLOBAL_LIMIT,
		SPECIES_LIMIT,
		AREA_LIMIT,
		SPAWNER_LIMIT;

		public boolean credited() {
			return this == CREDIT;
		}
	}
}
