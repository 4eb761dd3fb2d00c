/*
 * Records one player's failed code-lock attempts and any lockout, and is persisted through CODEC.
 * Fewer than the maximum failures must carry no block time, and reaching the maximum requires a
 * positive block end. blockedAt tells whether the lockout is still running. retainedAt decides
 * whether the record is still worth keeping: during a block, or within one block length after the
 * last attempt.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

/** Persistent failed CODE LOCK unlock attempts for one player. */
public record BeaconCodeAttempt(
        UUID playerId,
        int failedAttempts,
        long blockedUntilMillis,
        long lastAttemptMillis) {
    /**
     * Decoding rejects a failure count outside 1 to the maximum and rejects negative times. An
     * absent last_attempt_millis decodes as 0, and the canonical constructor then checks the block
     * state.
     */
    public static final Codec<BeaconCodeAttempt> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    UUIDUtil.CODEC.fieldOf("player_id")
                            .forGetter(BeaconCodeAttempt::playerId),
                    Codec.intRange(1, BeaconCodeRules.MAX_FAILED_ATTEMPTS)
                            .fieldOf("failed_attempts")
                            .forGetter(BeaconCodeAttempt::failedAttempts),
                    ExtraCodecs.NON_NEGATIVE_LONG.fieldOf("blocked_until_millis")
                            .forGetter(BeaconCodeAttempt::blockedUntilMillis),
                    ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("last_attempt_millis", 0L)
                            .forGetter(BeaconCodeAttempt::lastAttemptMillis))
                    .apply(instance, BeaconCodeAttempt::new));

    /** Derives the last-attempt time from the end of the block when it is not given. */
    public BeaconCodeAttempt(UUID playerId, int failedAttempts, long blockedUntilMillis) {
        // For a blocked record, the last attempt is taken as the moment the block began. For
        // example, a block ending at 2,000,000 ms with the 1,800,000 ms block length gives
        // 200,000. With no block the value is 0, which retainedAt treats as unknown.
        this(playerId, failedAttempts, blockedUntilMillis,
                blockedUntilMillis > 0L
                        ? Math.max(0L, blockedUntilMillis - BeaconCodeRules.BLOCK_MILLIS)
                        : 0L);
    }

    public BeaconCodeAttempt {
        Objects.requireNonNull(playerId, "playerId");
        if (failedAttempts < 1 || failedAttempts > BeaconCodeRules.MAX_FAILED_ATTEMPTS) {
            throw new IllegalArgumentException("Invalid failed-attempt count");
        }
        if (failedAttempts < BeaconCodeRules.MAX_FAILED_ATTEMPTS && blockedUntilMillis != 0L
                || failedAttempts == BeaconCodeRules.MAX_FAILED_ATTEMPTS && blockedUntilMillis <= 0L) {
            throw new IllegalArgumentException("Invalid CODE LOCK block state");
        }
        if (lastAttemptMillis < 0L) {
            throw new IllegalArgumentException("Invalid last-attempt time");
        }
    }

    public boolean blockedAt(long nowMillis) {
        return blockedUntilMillis > nowMillis;
    }

    public boolean retainedAt(long nowMillis) {
        if (blockedAt(nowMillis)) {
            return true;
        }
        // Without a block, the record is kept for one block length after the last attempt. It is
        // also kept if the clock reads earlier than the last attempt, and a zero last-attempt time
        // never keeps it.
        return lastAttemptMillis > 0L
                && (nowMillis < lastAttemptMillis
                        || nowMillis - lastAttemptMillis < BeaconCodeRules.BLOCK_MILLIS);
    }
}
