/*
 * Holds an immutable rating snapshot for one neutral mob and persists it through a Mojang codec. A
 * mob starts from initial, with both ratings set to the given value. Each withVictory returns a
 * new snapshot: the delta from EloCalculator.pvpWinnerDelta is added through addClamped, both
 * counters are bumped, and the defeated UUID is remembered. Beating the UUID stored last returns
 * the same instance unchanged, so a repeated report of that kill never moves the rating.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

/** Rating state for a neutral mob; a repeated victory over the same defeated UUID is ignored. */
public record NeutralMobMmrState(
	int schemaVersion,
	int initialRating,
	int rating,
	long ratedVictories,
	long revision,
	Optional<UUID> lastDefeatedId
) {
	public static final int CURRENT_SCHEMA_VERSION = 1;
	/**
	 * Only schema version 1 decodes. A missing rated_victories or revision decodes as 0. A missing
	 * last_defeated_uuid decodes as an empty Optional, which the constructor needs because it
	 * rejects null.
	 */
	public static final Codec<NeutralMobMmrState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(NeutralMobMmrState::schemaVersion),
		Codec.INT.fieldOf("initial_rating").forGetter(NeutralMobMmrState::initialRating),
		Codec.INT.fieldOf("rating").forGetter(NeutralMobMmrState::rating),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("rated_victories", 0L).forGetter(NeutralMobMmrState::ratedVictories),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L).forGetter(NeutralMobMmrState::revision),
		UUIDUtil.CODEC.optionalFieldOf("last_defeated_uuid").forGetter(NeutralMobMmrState::lastDefeatedId)
	).apply(instance, NeutralMobMmrState::new));

	public NeutralMobMmrState {
		// lastDefeatedId must be an Optional and never null, because withVictory calls filter on
		// it directly.
		if (schemaVersion != CURRENT_SCHEMA_VERSION || ratedVictories < 0L || revision < 0L || lastDefeatedId == null) {
			throw new IllegalArgumentException("Invalid neutral mob MMR state");
		}
	}

	public static NeutralMobMmrState initial(int frozenThreatRating) {
		return new NeutralMobMmrState(CURRENT_SCHEMA_VERSION, frozenThreatRating, frozenThreatRating, 0L, 0L, Optional.empty());
	}

	public NeutralMobMmrState withVictory(int opponentRating, UUID defeatedId) {
		if (defeatedId == null) {
			throw new IllegalArgumentException("Defeated mob UUID cannot be null");
		}
		// Only the most recent defeated UUID is compared. Defeating A, then B, then A again counts
		// all three victories.
		if (lastDefeatedId.filter(defeatedId::equals).isPresent()) {
			return this;
		}
		// The delta is computed from the current rating, not from initialRating.
		int delta = EloCalculator.pvpWinnerDelta(rating, opponentRating, 1.0D);
		return new NeutralMobMmrState(
			schemaVersion,
			initialRating,
			EloCalculator.addClamped(rating, delta),
			increment(ratedVictories),
			increment(revision),
			Optional.of(defeatedId)
		);
	}

	/**
	 * Saturates at Long.MAX_VALUE instead of wrapping to a negative value, which the constructor
	 * would reject.
	 */
	private static long increment(long value) {
		return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
	}
}
