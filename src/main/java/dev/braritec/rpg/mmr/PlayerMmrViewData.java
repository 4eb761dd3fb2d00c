/*
 * Holds the snapshot of a player's MMR shown on their own client and renders it as short display
 * strings. The same Codec persists it and, through STREAM_CODEC, carries it over the network. The
 * unsynced placeholder has synced set to false and stands in until real data arrives. Every text
 * method checks synced first, so the placeholder shows a dash instead of a rating of 0.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

/** Private player-to-client view; synced only to the player it belongs to. */
public record PlayerMmrViewData(
	int schemaVersion,
	boolean synced,
	int rating,
	int ratedCombatsCompleted,
	int provisionalRequired,
	boolean classified,
	MmrVisibilityMode visibilityMode,
	long revision
) {
	public static final int CURRENT_SCHEMA_VERSION = 1;
	public static final Codec<PlayerMmrViewData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(PlayerMmrViewData::schemaVersion),
		Codec.BOOL.fieldOf("synced").forGetter(PlayerMmrViewData::synced),
		Codec.INT.fieldOf("rating").forGetter(PlayerMmrViewData::rating),
		ExtraCodecs.NON_NEGATIVE_INT.fieldOf("rated_combats").forGetter(PlayerMmrViewData::ratedCombatsCompleted),
		ExtraCodecs.NON_NEGATIVE_INT.fieldOf("provisional_required").forGetter(PlayerMmrViewData::provisionalRequired),
		Codec.BOOL.fieldOf("classified").forGetter(PlayerMmrViewData::classified),
		MmrVisibilityMode.CODEC.fieldOf("visibility").forGetter(PlayerMmrViewData::visibilityMode),
		ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("revision").forGetter(PlayerMmrViewData::revision)
	).apply(instance, PlayerMmrViewData::new));
	/**
	 * Built from CODEC, so the network form uses the same fields and validation as the persisted
	 * form.
	 */
	public static final StreamCodec<ByteBuf, PlayerMmrViewData> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);
	private static final PlayerMmrViewData UNSYNCED = new PlayerMmrViewData(
		CURRENT_SCHEMA_VERSION,
		false,
		0,
		0,
		10,
		false,
		MmrVisibilityMode.AUTO,
		0L
	);

	public PlayerMmrViewData {
		if (schemaVersion != CURRENT_SCHEMA_VERSION || ratedCombatsCompleted < 0 || provisionalRequired < 0
				|| visibilityMode == null || revision < 0L) {
			throw new IllegalArgumentException("Invalid player MMR view");
		}
	}

	public static PlayerMmrViewData unsynced() {
		return UNSYNCED;
	}

	public static PlayerMmrViewData from(MmrProfile profile) {
		// provisionalRequired is fixed at 10 here and in the placeholder; it is not read from the
		// profile.
		return new PlayerMmrViewData(
			CURRENT_SCHEMA_VERSION,
			true,
			profile.rating(),
			profile.ratedCombatsCompleted(),
			10,
			profile.classified(),
			profile.visibilityMode(),
			profile.revision()
		);
	}

	public String compactPersonalText() {
		return synced ? "MMR " + rating : "MMR —";
	}

	public String provisionalText() {
		// Returns an empty string both before sync and once the player is classified.
		if (!synced || classified) {
			return "";
		}
		// Progress is capped at the required count: 14 completed with 10 required shows "P 10/10".
		return "P " + Math.min(ratedCombatsCompleted, provisionalRequired) + "/" + provisionalRequired;
	}

	public String fullPersonalText() {
		if (!synced) {
			return "MMR —";
		}
		if (classified) {
			return "MMR " + rating;
		}
		// For example, rating 1200 with 3 of 10 combats completed gives "MMR 1200 · Provisional
		// 3/10".
		return "MMR " + rating + " · Provisional " + Math.min(ratedCombatsCompleted, provisionalRequired) + "/"
			+ provisionalRequired;
	}
}
