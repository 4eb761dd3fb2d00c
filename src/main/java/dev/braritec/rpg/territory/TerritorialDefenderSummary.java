/*
 * Counts of active defenders by species and by the three tracked statuses, sent as five var ints.
 */
package dev.braritec.rpg.territory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record TerritorialDefenderSummary(
	int wolves,
	int ironGolems,
	int fighting,
	int returning,
	int withoutPost
) {
	public static final StreamCodec<RegistryFriendlyByteBuf, TerritorialDefenderSummary>
		STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, TerritorialDefenderSummary::wolves,
			ByteBufCodecs.VAR_INT, TerritorialDefenderSummary::ironGolems,
			ByteBufCodecs.VAR_INT, TerritorialDefenderSummary::fighting,
			ByteBufCodecs.VAR_INT, TerritorialDefenderSummary::returning,
			ByteBufCodecs.VAR_INT, TerritorialDefenderSummary::withoutPost,
			TerritorialDefenderSummary::new
		);

	public TerritorialDefenderSummary {
		int total = wolves + ironGolems;
		// Keeps every count non-negative, the total at eight or fewer, and the tracked statuses
		// within the total, so guarding() is never negative.
		if (wolves < 0
			|| ironGolems < 0
			|| fighting < 0
			|| returning < 0
			|| withoutPost < 0
			|| total > TerritorialDefenderPolicy.DEFAULT_MAX_ACTIVE_DEFENDERS
			|| fighting + returning + withoutPost > total) {
			throw new IllegalArgumentException("invalid territorial defender summary");
		}
	}

	public int total() {
		return wolves + ironGolems;
	}

	/**
	 * Derived, not stored: with 3 wolves, 2 golems, 1 fighting, 1 returning and none without a
	 * post, the total is 5 and guarding is 3.
	 */
	public int guarding() {
		return total() - fighting - returning - withoutPost;
	}

	public static TerritorialDefenderSummary empty() {
		return new TerritorialDefenderSummary(0, 0, 0, 0, 0);
	}
}
