/*
 * Tracks, for one canonical pair of players, how many rated encounters they have had and how many
 * provisional credits each side has received. nextFactor passes the encounter count to
 * MmrRules.repeatFactor. canCredit tells whether a given member still has credit room, and record
 * returns a new history after one encounter. The constructor applies the caps, so decoded and
 * recorded values alike stay within 0 to 4 encounters and 0 to 2 credits per side.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.util.ExtraCodecs;

/** Bounded count of rated encounters and provisional credits for one pair of players. */
public record PairHistory(PairKey key, int ratedEncounters, int provisionalCreditsFirst, int provisionalCreditsSecond) {
	public static final Codec<PairHistory> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		PairKey.CODEC.fieldOf("pair").forGetter(PairHistory::key),
		ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("rated_encounters", 0).forGetter(PairHistory::ratedEncounters),
		ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("provisional_credits_first", 0).forGetter(PairHistory::provisionalCreditsFirst),
		ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("provisional_credits_second", 0).forGetter(PairHistory::provisionalCreditsSecond)
	).apply(instance, PairHistory::new));

	public PairHistory {
		if (key == null || ratedEncounters < 0 || provisionalCreditsFirst < 0 || provisionalCreditsSecond < 0) {
			throw new IllegalArgumentException("Invalid pair history");
		}
		// Out-of-range values are clamped rather than rejected, so a decoded encounter count of 9
		// becomes 4.
		ratedEncounters = Math.min(ratedEncounters, 4);
		provisionalCreditsFirst = Math.min(provisionalCreditsFirst, 2);
		provisionalCreditsSecond = Math.min(provisionalCreditsSecond, 2);
	}

	public static PairHistory empty(PairKey key) {
		return new PairHistory(key, 0, 0, 0);
	}

	public double nextFactor() {
		return MmrRules.repeatFactor(ratedEncounters);
	}

	/**
	 * Returns false once a player has 2 credits. A UUID outside the pair throws from credits.
	 */
	public boolean canCredit(UUID playerId) {
		return credits(playerId) < 2;
	}

	/**
	 * Every call counts one encounter, even when neither side is credited. For example, 3
	 * encounters with credits 1/2 and record(true, true) gives 4 encounters with credits 2/2.
	 */
	public PairHistory record(boolean creditFirst, boolean creditSecond) {
		return new PairHistory(
			key,
			Math.min(4, ratedEncounters + 1),
			addCredit(provisionalCreditsFirst, creditFirst),
			addCredit(provisionalCreditsSecond, creditSecond)
		);
	}

	/**
	 * Matches by key order, so the first credits belong to whichever UUID PairKey sorted first.
	 */
	private int credits(UUID playerId) {
		if (key.first().equals(playerId)) {
			return provisionalCreditsFirst;
		}
		if (key.second().equals(playerId)) {
			return provisionalCreditsSecond;
		}
		throw new IllegalArgumentException("Player does not belong to this pair");
	}

	private static int addCredit(int current, boolean add) {
		return add ? Math.min(2, current + 1) : current;
	}
}
