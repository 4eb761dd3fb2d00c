/*
 * Holds one player's persisted MMR state as an immutable record and produces updated copies for
 * each kind of event: rated PvP results, plain rating changes, hostile kills, creative use,
 * visibility and name changes, and history merges. Every change goes through copy, which stamps
 * the current schema version and raises revision by one. Several methods return the same instance
 * when nothing would change, so revision stays put. CODEC decodes stored data through
 * STORED_CODEC, filling defaults for absent fields, then upgrades older schemas with
 * migrateAutomaticVisibility; encoding writes the record as is.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

/**
 * Player PvP MMR with provisional classification, visibility mode and
 * progress toward the next point earned from hostile kills.
 */
public record MmrProfile(
	int schemaVersion,
	UUID playerId,
	String lastKnownName,
	int rating,
	int ratedCombatsCompleted,
	boolean classified,
	MmrVisibilityMode visibilityMode,
	int hostileKillProgress,
	boolean everUsedCreative,
	long revision
) {
	/**
	 * Schema version written by copy and by both factories; profiles stored with a lower version
	 * are upgraded when decoded through CODEC.
	 */
	public static final int CURRENT_SCHEMA_VERSION = 3;
	/**
	 * Field names are the stored keys, and absent optional fields take the same defaults as
	 * initial, so data holding only schema_version and player_uuid decodes to a fresh profile. The
	 * ranges mirror the constructor checks, with hostile_kill_progress limited to 0–9.
	 */
	private static final Codec<MmrProfile> STORED_CODEC = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(MmrProfile::schemaVersion),
		UUIDUtil.CODEC.fieldOf("player_uuid").forGetter(MmrProfile::playerId),
		Codec.STRING.optionalFieldOf("last_known_name", "").forGetter(MmrProfile::lastKnownName),
		Codec.INT.optionalFieldOf("rating", MmrRules.INITIAL_PLAYER_MMR).forGetter(MmrProfile::rating),
		ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("rated_combats", 0).forGetter(MmrProfile::ratedCombatsCompleted),
		Codec.BOOL.optionalFieldOf("classified", false).forGetter(MmrProfile::classified),
		MmrVisibilityMode.CODEC.optionalFieldOf("visibility", MmrVisibilityMode.AUTO).forGetter(MmrProfile::visibilityMode),
		Codec.intRange(0, 9).optionalFieldOf("hostile_kill_progress", 0).forGetter(MmrProfile::hostileKillProgress),
		Codec.BOOL.optionalFieldOf("ever_used_creative", false).forGetter(MmrProfile::everUsedCreative),
		ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L).forGetter(MmrProfile::revision)
	).apply(instance, MmrProfile::new));

	/**
	 * Decoding runs the migration; encoding is the identity, so a migrated profile is written back
	 * with the current schema version.
	 */
	public static final Codec<MmrProfile> CODEC = STORED_CODEC.xmap(
		MmrProfile::migrateAutomaticVisibility,
		value -> value
	);

	public MmrProfile {
		if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION) {
			throw new IllegalArgumentException("Unsupported MMR schema: " + schemaVersion);
		}
		if (playerId == null || lastKnownName == null || visibilityMode == null) {
			throw new IllegalArgumentException("MMR profile fields cannot be null");
		}
		// Progress must stay below 10 because withHostileKill resets it to zero as soon as it
		// reaches HOSTILE_KILLS_PER_PLAYER_POINT, which is 10.
		if (ratedCombatsCompleted < 0 || hostileKillProgress < 0 || hostileKillProgress >= 10 || revision < 0L) {
			throw new IllegalArgumentException("MMR counters cannot be negative");
		}
	}

	/**
	 * Starts a provisional profile with zero rated combats, unclassified, AUTO visibility and
	 * revision 0; the name is sanitized, so null becomes an empty string.
	 */
	public static MmrProfile initial(UUID playerId, String lastKnownName) {
		return new MmrProfile(
			CURRENT_SCHEMA_VERSION,
			playerId,
			sanitizeName(lastKnownName),
			MmrRules.INITIAL_PLAYER_MMR,
			0,
			false,
			MmrVisibilityMode.AUTO,
			0,
			false,
			0L
		);
	}

	/** Builds an already classified profile for a legacy account. */
	public static MmrProfile legacyClassified(UUID playerId) {
		// The completed count starts at the provisional threshold and classified is true, so
		// withRatedResult never counts classification matches for this account.
		return new MmrProfile(
			CURRENT_SCHEMA_VERSION,
			playerId,
			"",
			MmrRules.INITIAL_PLAYER_MMR,
			MmrRules.DEFAULT_PROVISIONAL_COMBATS_REQUIRED,
			true,
			MmrVisibilityMode.AUTO,
			0,
			false,
			0L
		);
	}

	public MmrProfile withName(String name) {
		String sanitized = sanitizeName(name);
		// An unchanged sanitized name returns this, so repeating the same name never raises
		// revision.
		if (lastKnownName.equals(sanitized)) return this;
		return copy(
			sanitized,
			rating,
			ratedCombatsCompleted,
			classified,
			visibilityMode,
			hostileKillProgress,
			everUsedCreative
		);
	}

	public MmrProfile withRatedResult(int newRating, boolean providesClassificationMatch) {
		int completed = ratedCombatsCompleted;
		// Only unclassified profiles count classification matches; once classified, the count is
		// frozen and only the rating moves.
		if (providesClassificationMatch && !classified) {
			// Saturates at Integer.MAX_VALUE instead of wrapping to a negative value, which the
			// constructor would reject.
			completed = completed == Integer.MAX_VALUE ? Integer.MAX_VALUE : completed + 1;
		}
		// Example: 9 completed plus one classification match gives 10, which reaches
		// DEFAULT_PROVISIONAL_COMBATS_REQUIRED and sets classified; an already classified profile
		// stays classified whatever the count.
		boolean classifiedAfter = classified
			|| completed >= MmrRules.DEFAULT_PROVISIONAL_COMBATS_REQUIRED;
		return copy(
			lastKnownName,
			newRating,
			completed,
			classifiedAfter,
			visibilityMode,
			hostileKillProgress,
			everUsedCreative
		);
	}

	/**
	 * Replaces only the rating, and still raises revision even when newRating equals the current
	 * rating.
	 */
	public MmrProfile withRatingOnly(int newRating) {
		return copy(
			lastKnownName,
			newRating,
			ratedCombatsCompleted,
			classified,
			visibilityMode,
			hostileKillProgress,
			everUsedCreative
		);
	}

	/**
	 * Every tenth credited hostile kill gives one point and resets progress.
	 */
	public MmrProfile withHostileKill() {
		return withHostileKill(true);
	}

	public MmrProfile withHostileKill(boolean progressAllowed) {
		// A refused kill returns this, so neither progress nor revision moves.
		if (!progressAllowed) return this;
		int nextProgress = hostileKillProgress + 1;
		// Example: progress 9 becomes 10, which meets the threshold, so the rating gains one
		// through EloCalculator.addClamped and progress resets to 0; progress 3 simply becomes 4.
		boolean gainsMmr = nextProgress >= MmrRules.HOSTILE_KILLS_PER_PLAYER_POINT;
		return copy(
			lastKnownName,
			gainsMmr ? EloCalculator.addClamped(rating, 1) : rating,
			ratedCombatsCompleted,
			classified,
			visibilityMode,
			gainsMmr ? 0 : nextProgress,
			everUsedCreative
		);
	}

	public MmrProfile markUsedCreative() {
		// The flag only goes from false to true; once set, calls return this without raising
		// revision.
		if (everUsedCreative) return this;
		return copy(
			lastKnownName,
			rating,
			ratedCombatsCompleted,
			classified,
			visibilityMode,
			hostileKillProgress,
			true
		);
	}

	public MmrProfile withVisibility(MmrVisibilityMode newVisibilityMode) {
		// The same mode returns this, so revision is not raised.
		if (visibilityMode == newVisibilityMode) return this;
		return copy(
			lastKnownName,
			rating,
			ratedCombatsCompleted,
			classified,
			newVisibilityMode,
			hostileKillProgress,
			everUsedCreative
		);
	}

	/** Merges monotonic history: the higher completed count and the flags set in either profile. */
	public MmrProfile mergeMonotonicHistory(MmrProfile source) {
		// Both profiles must belong to one player; a null or foreign source throws instead of
		// mixing histories.
		if (source == null || !playerId.equals(source.playerId)) {
			throw new IllegalArgumentException("Migration profiles must share one player UUID");
		}
		int mergedCompleted = Math.max(ratedCombatsCompleted, source.ratedCombatsCompleted);
		boolean mergedClassified = classified || source.classified;
		boolean mergedEverUsedCreative = everUsedCreative || source.everUsedCreative;
		// Rating, name, visibility and hostile progress always come from this profile; when the
		// merge adds nothing, this is returned so revision stays stable.
		if (mergedCompleted == ratedCombatsCompleted
			&& mergedClassified == classified
			&& mergedEverUsedCreative == everUsedCreative) {
			return this;
		}
		return copy(
			lastKnownName,
			rating,
			mergedCompleted,
			mergedClassified,
			visibilityMode,
			hostileKillProgress,
			mergedEverUsedCreative
		);
	}

	private MmrProfile copy(
		String lastKnownName,
		int rating,
		int ratedCombatsCompleted,
		boolean classified,
		MmrVisibilityMode visibilityMode,
		int hostileKillProgress,
		boolean everUsedCreative
	) {
		// Always writes CURRENT_SCHEMA_VERSION and keeps playerId; revision rises by one but stays
		// at Long.MAX_VALUE once reached, so it never wraps negative.
		return new MmrProfile(
			CURRENT_SCHEMA_VERSION,
			playerId,
			lastKnownName,
			rating,
			ratedCombatsCompleted,
			classified,
			visibilityMode,
			hostileKillProgress,
			everUsedCreative,
			revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L
		);
	}

	private static MmrProfile migrateAutomaticVisibility(MmrProfile profile) {
		// Profiles already at the current schema pass through untouched, so decoding them twice
		// gives the same result.
		if (profile.schemaVersion >= CURRENT_SCHEMA_VERSION) return profile;
		// Below the current schema a SHOW mode becomes AUTO; every other mode is kept.
		MmrVisibilityMode migrated = profile.visibilityMode == MmrVisibilityMode.SHOW
			? MmrVisibilityMode.AUTO
			: profile.visibilityMode;
		// Unlike copy, this keeps the stored revision, so a migration alone never counts as a
		// revision.
		return new MmrProfile(
			CURRENT_SCHEMA_VERSION,
			profile.playerId,
			profile.lastKnownName,
			profile.rating,
			profile.ratedCombatsCompleted,
			profile.classified,
			migrated,
			profile.hostileKillProgress,
			profile.everUsedCreative,
			profile.revision
		);
	}

	private static String sanitizeName(String name) {
		if (name == null) return "";
		StringBuilder sanitized = new StringBuilder(Math.min(name.length(), 64));
		// The loop stops after 64 kept characters; dropped characters do not count toward that
		// cap.
		for (int index = 0; index < name.length() && sanitized.length() < 64; index++) {
			char character = name.charAt(index);
			// Drop control characters and Minecraft formatting codes.
			if (Character.isISOControl(character) || character == '§') continue;
			sanitized.append(character);
		}
		// Stripping runs after the cap, so surrounding whitespace counts toward the 64 and the
		// result can be shorter; for example "  §aBob " keeps "  aBob " and returns "aBob".
		return sanitized.toString().strip();
	}
}
