/*
 * Pairs a canonical PairKey with a millisecond deadline before which that pair counts as blocked,
 * and persists both through a codec.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/** Pair that stays blocked until the given time. */
public record RecentTeamPair(PairKey pair, long blockedUntilMillis) {
	public static final Codec<RecentTeamPair> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		PairKey.CODEC.fieldOf("pair").forGetter(RecentTeamPair::pair),
		ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("blocked_until_millis").forGetter(RecentTeamPair::blockedUntilMillis)
	).apply(instance, RecentTeamPair::new));

	public RecentTeamPair {
		if (pair == null || blockedUntilMillis < 0L) {
			throw new IllegalArgumentException("Invalid recent team pair");
		}
	}

	public boolean activeAt(long nowMillis) {
		// The deadline is exclusive: with blockedUntilMillis 5000, activeAt(4999) is true and
		// activeAt(5000) is false.
		return nowMillis < blockedUntilMillis;
	}
}
