/*
 * Models one player's new-player protection as an immutable record: a schema version, online ticks
 * left, a forfeit flag and a change counter. The codec and the constructor enforce the same
 * bounds, so a stored value that breaks them is rejected when loaded. Transitions return a new
 * record with a higher revision, or this same instance when nothing can change, which lets the
 * attachment layer skip writes by equality.
 */
package dev.braritec.rpg.pvp;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.ExtraCodecs;

/** Immutable, transactionally consistent state with bounded counters and explicit forfeiture. */
public record NewPlayerPvpProtectionState(
        int schemaVersion,
        int remainingOnlineTicks,
        boolean forfeited,
        long revision
) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * Accepts only version 1 when decoding. Any other stored version fails rather than being
     * migrated.
     */
    private static final Codec<Integer> SCHEMA_CODEC =
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION);
    private static final Codec<Integer> REMAINING_TICKS_CODEC =
            Codec.intRange(0, NewPlayerPvpProtectionRules.DEFAULT_DURATION_TICKS);

    public static final Codec<NewPlayerPvpProtectionState> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    SCHEMA_CODEC.fieldOf("schema_version")
                            .forGetter(NewPlayerPvpProtectionState::schemaVersion),
                    REMAINING_TICKS_CODEC.fieldOf("remaining_online_ticks")
                            .forGetter(NewPlayerPvpProtectionState::remainingOnlineTicks),
                    Codec.BOOL.optionalFieldOf("forfeited", false)
                            .forGetter(NewPlayerPvpProtectionState::forfeited),
                    ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L)
                            .forGetter(NewPlayerPvpProtectionState::revision)
            ).apply(instance, NewPlayerPvpProtectionState::new)
    );

    /**
     * One shared instance is enough because the record is immutable: full duration, not forfeited,
     * revision 0.
     */
    private static final NewPlayerPvpProtectionState INITIAL =
            new NewPlayerPvpProtectionState(CURRENT_SCHEMA_VERSION, NewPlayerPvpProtectionRules.DEFAULT_DURATION_TICKS, false, 0L);

    /**
     * Invariants: remaining ticks in 0..144000, revision non-negative, and a forfeited state must
     * have 0 ticks left.
     */
    public NewPlayerPvpProtectionState {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported new-player PvP protection schema: " + schemaVersion);
        }
        if (remainingOnlineTicks < 0
                || remainingOnlineTicks > NewPlayerPvpProtectionRules.DEFAULT_DURATION_TICKS
                || revision < 0L
                || (forfeited && remainingOnlineTicks != 0)) {
            throw new IllegalArgumentException("Invalid new-player PvP protection state");
        }
    }

    public static NewPlayerPvpProtectionState initial() {
        return INITIAL;
    }

    /**
     * Active means not forfeited and some time left, so a state that ran out normally is inactive
     * but not forfeited.
     */
    public boolean active() {
        return !forfeited && remainingOnlineTicks > 0;
    }

    /**
     * An inactive state returns itself unchanged, which keeps the revision still once protection
     * has ended.
     */
    public NewPlayerPvpProtectionState elapseOnlineTicks(int elapsedTicks) {
        if (elapsedTicks <= 0) {
            throw new IllegalArgumentException("Elapsed ticks must be positive");
        }
        if (!active()) {
            return this;
        }
        // Clamped at zero: 1 remaining tick minus 1 elapsed gives 0, which makes the state
        // inactive.
        int updatedRemaining = Math.max(0, remainingOnlineTicks - elapsedTicks);
        return new NewPlayerPvpProtectionState(
                schemaVersion,
                updatedRemaining,
                false,
                nextRevision()
        );
    }

    /**
     * Zeroes the remaining time together with setting forfeited, as the constructor invariant
     * requires. An already inactive state is returned as is.
     */
    public NewPlayerPvpProtectionState forfeit() {
        if (!active()) {
            return this;
        }
        return new NewPlayerPvpProtectionState(
                schemaVersion,
                0,
                true,
                nextRevision()
        );
    }

    /**
     * Saturates at Long.MAX_VALUE instead of overflowing into a negative value the constructor
     * would reject.
     */
    private long nextRevision() {
        return revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L;
    }
}
