/*
 * Immutable MMR record for one mob, persisted through the codec. Every mutator returns a new copy
 * with the same UUID and initial rating, a new rating and counter, and a revision raised by one.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record MobMmrProfile(
        int schemaVersion,
        UUID mobId,
        int initialRating,
        int rating,
        long victoriesAgainstPlayers,
        long defeatsByPlayers,
        long victoriesAgainstHostiles,
        long revision
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * The schema version must decode within 1 to `CURRENT_SCHEMA_VERSION`. Counters and revision
     * are optional, default to 0 and reject negative values on decode.
     */
    public static final Codec<MobMmrProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(1, CURRENT_SCHEMA_VERSION).fieldOf("schema_version").forGetter(MobMmrProfile::schemaVersion),
            UUIDUtil.CODEC.fieldOf("mob_uuid").forGetter(MobMmrProfile::mobId),
            Codec.INT.fieldOf("initial_rating").forGetter(MobMmrProfile::initialRating),
            Codec.INT.fieldOf("rating").forGetter(MobMmrProfile::rating),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("player_victories", 0L).forGetter(MobMmrProfile::victoriesAgainstPlayers),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("player_defeats", 0L).forGetter(MobMmrProfile::defeatsByPlayers),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("hostile_victories", 0L).forGetter(MobMmrProfile::victoriesAgainstHostiles),
            ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L).forGetter(MobMmrProfile::revision)
    ).apply(instance, MobMmrProfile::new));

    /**
     * Enforces the same rules for direct construction. The rating itself is unrestricted, while
     * the counters and revision must be non-negative and the version current.
     */
    public MobMmrProfile {
        if (schemaVersion != CURRENT_SCHEMA_VERSION
                || mobId == null
                || victoriesAgainstPlayers < 0
                || defeatsByPlayers < 0
                || victoriesAgainstHostiles < 0
                || revision < 0) {
            throw new IllegalArgumentException("Invalid mob MMR profile");
        }
    }

    public static MobMmrProfile initial(UUID mobId, int rating) {
        return new MobMmrProfile(CURRENT_SCHEMA_VERSION, mobId, rating, rating, 0L, 0L, 0L, 0L);
    }

    /**
     * Restores a profile. Unlike {@link #initial(UUID, int)}, this keeps the given revision.
     */
    static MobMmrProfile restored(UUID mobId, int rating, long revision) {
        return new MobMmrProfile(CURRENT_SCHEMA_VERSION, mobId, rating, rating, 0L, 0L, 0L, revision);
    }

    /**
     * A defeat costs exactly one point, and `addClamped` stops the rating from overflowing.
     */
    public MobMmrProfile withPlayerDefeat() {
        return copy(EloCalculator.addClamped(rating, -1), victoriesAgainstPlayers, increment(defeatsByPlayers), victoriesAgainstHostiles);
    }

    /**
     * A player victory adds a caller-supplied non-negative delta.
     */
    public MobMmrProfile withPlayerVictory(int delta) {
        if (delta < 0) {
            throw new IllegalArgumentException("Mob victory delta cannot be negative");
        }
        return copy(EloCalculator.addClamped(rating, delta), increment(victoriesAgainstPlayers), defeatsByPlayers, victoriesAgainstHostiles);
    }

    /**
     * A win over a hostile uses the PvP winner delta against that opponent's rating with a factor
     * of 1.0.
     */
    public MobMmrProfile withHostileVictory(int opponentRating) {
        int delta = EloCalculator.pvpWinnerDelta(rating, opponentRating, 1.0D);
        return copy(EloCalculator.addClamped(rating, delta), victoriesAgainstPlayers, defeatsByPlayers, increment(victoriesAgainstHostiles));
    }

    /**
     * Copies this profile's MMR state to the converted mob's UUID, advancing the revision.
     */
    public MobMmrProfile transferredTo(UUID convertedMobId) {
        if (convertedMobId == null) {
            throw new IllegalArgumentException("Converted mob UUID cannot be null");
        }
        return new MobMmrProfile(CURRENT_SCHEMA_VERSION, convertedMobId, initialRating, rating,
                victoriesAgainstPlayers, defeatsByPlayers, victoriesAgainstHostiles, increment(revision));
    }

    private MobMmrProfile copy(int newRating, long playerWins, long playerDefeats, long hostileWins) {
        return new MobMmrProfile(CURRENT_SCHEMA_VERSION, mobId, initialRating, newRating,
                playerWins, playerDefeats, hostileWins, increment(revision));
    }

    /**
     * Saturates instead of wrapping, so counters and revision never become negative and fail
     * validation.
     */
    private static long increment(long value) {
        return value == Long.MAX_VALUE ? Long.MAX_VALUE : value + 1L;
    }
}
