/*
 * Network payload pairing a defender summary with per-defender views. The constructor recounts the
 * entries and rejects any summary that does not match, so every roster that is built or decoded
 * agrees with itself.
 */
package dev.braritec.rpg.territory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record TerritorialDefenderRoster(
	TerritorialDefenderSummary summary,
	List<TerritorialDefenderView> entries
) {
	/**
	 * Decoding rejects lists longer than eight, the same cap the summary enforces.
	 */
	private static final StreamCodec<RegistryFriendlyByteBuf, List<TerritorialDefenderView>>
		ENTRY_LIST_CODEC = ByteBufCodecs.collection(
			ArrayList::new,
			TerritorialDefenderView.STREAM_CODEC,
			TerritorialDefenderPolicy.DEFAULT_MAX_ACTIVE_DEFENDERS
		);
	public static final StreamCodec<RegistryFriendlyByteBuf, TerritorialDefenderRoster>
		STREAM_CODEC = StreamCodec.composite(
			TerritorialDefenderSummary.STREAM_CODEC,
			TerritorialDefenderRoster::summary,
			ENTRY_LIST_CODEC,
			TerritorialDefenderRoster::entries,
			TerritorialDefenderRoster::new
		);

	public TerritorialDefenderRoster {
		if (summary == null || entries == null) {
			throw new IllegalArgumentException("invalid territorial defender roster");
		}
		// Copied so that later changes to the caller's list cannot break the checked agreement; a
		// null element throws here.
		entries = List.copyOf(entries);
		int wolves = 0;
		int ironGolems = 0;
		int fighting = 0;
		int returning = 0;
		int withoutPost = 0;
		for (TerritorialDefenderView entry : entries) {
			// Any species other than "wolf" counts as an iron golem.
			if (entry.species().equals("wolf")) wolves++;
			else ironGolems++;
			switch (entry.status()) {
				case FIGHTING -> fighting++;
				case RETURNING -> returning++;
				case WITHOUT_POST -> withoutPost++;
				// Other statuses add nothing here and end up in the summary's guarding count.
				default -> {
				}
			}
		}
		// More than eight entries makes this summary constructor throw before the comparison runs.
		if (!summary.equals(new TerritorialDefenderSummary(
			wolves, ironGolems, fighting, returning, withoutPost))) {
			throw new IllegalArgumentException("defender aggregate and roster disagree");
		}
	}

	public int total() {
		return summary.total();
	}

	public int wolves() {
		return summary.wolves();
	}

	public int ironGolems() {
		return summary.ironGolems();
	}

	public static TerritorialDefenderRoster empty() {
		return new TerritorialDefenderRoster(
			TerritorialDefenderSummary.empty(), List.of());
	}
}
