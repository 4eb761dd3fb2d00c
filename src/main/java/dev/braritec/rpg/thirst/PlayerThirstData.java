/*
 * Holds immutable thirst state: a level from 0 to 20, leftover drain units below one point, the
 * partial dehydration timer, and a revision counter. One codec serves both saving and networking,
 * with bounds that match the constructor checks. advance turns activity into lost points and moves
 * the dehydration timer, while hydrate and consume change the level directly. Every real change
 * goes through changed, which stamps the current schema and bumps the revision. A call that
 * changes nothing returns the same instance, so callers can detect no-ops with equals.
 */
package dev.braritec.rpg.thirst;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.ExtraCodecs;

public record PlayerThirstData(
        int schemaVersion,
        int thirstLevel,
        int drainUnits,
        int dehydrationTicks,
        long revision
) {
    /**
     * Saved data may carry schema 1 or 2, and any change rewrites it as this version.
     */
    public static final int CURRENT_SCHEMA_VERSION = 2;
    private static final Codec<Integer> SCHEMA_CODEC = Codec.intRange(1, CURRENT_SCHEMA_VERSION);
    private static final Codec<Integer> THIRST_LEVEL_CODEC = Codec.intRange(0, ThirstRules.DEFAULT_MAX_THIRST);

    /**
     * Only schema_version is required; missing fields take the initial values. The upper bounds
     * come from the maximum supported constants, not from configured intervals, so a stored
     * remainder can exceed a smaller configured interval and advance still handles it.
     */
    public static final Codec<PlayerThirstData> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    SCHEMA_CODEC.fieldOf("schema_version")
                            .forGetter(PlayerThirstData::schemaVersion),
                    THIRST_LEVEL_CODEC.optionalFieldOf("thirst_level", ThirstRules.DEFAULT_MAX_THIRST)
                            .forGetter(PlayerThirstData::thirstLevel),
                    Codec.intRange(0, ThirstRules.MAX_SUPPORTED_DRAIN_UNITS_PER_POINT - 1)
                            .optionalFieldOf("drain_units", 0)
                            .forGetter(PlayerThirstData::drainUnits),
                    Codec.intRange(0, ThirstRules.MAX_SUPPORTED_DEHYDRATION_INTERVAL_TICKS - 1)
                            .optionalFieldOf("dehydration_ticks", 0)
                            .forGetter(PlayerThirstData::dehydrationTicks),
                    ExtraCodecs.NON_NEGATIVE_LONG.optionalFieldOf("revision", 0L)
                            .forGetter(PlayerThirstData::revision)
            ).apply(instance, PlayerThirstData::new)
    );

    /**
     * The network form reuses the same codec, so synced data goes through the same range checks.
     */
    public static final StreamCodec<ByteBuf, PlayerThirstData> STREAM_CODEC =
            ByteBufCodecs.fromCodec(CODEC);

    /**
     * A single shared instance serves as the initial state, which works because records are
     * immutable.
     */
    private static final PlayerThirstData INITIAL = new PlayerThirstData(
            CURRENT_SCHEMA_VERSION,
            ThirstRules.DEFAULT_MAX_THIRST,
            0,
            0,
            0L
    );

    public PlayerThirstData {
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("Unsupported thirst schema: " + schemaVersion);
        }
        if (thirstLevel < 0 || thirstLevel > ThirstRules.DEFAULT_MAX_THIRST) {
            throw new IllegalArgumentException("Invalid thirst state");
        }
        if (drainUnits < 0
                || drainUnits >= ThirstRules.MAX_SUPPORTED_DRAIN_UNITS_PER_POINT
                || dehydrationTicks < 0
                || dehydrationTicks >= ThirstRules.MAX_SUPPORTED_DEHYDRATION_INTERVAL_TICKS
                || revision < 0L) {
            throw new IllegalArgumentException("Invalid thirst state");
        }
    }

    public static PlayerThirstData initial() {
        return INITIAL;
    }

    public PlayerThirstData advance(int activityUnits, boolean dehydrationTimerActive, int dehydrationTicksToAdvance) {
        return advance(
                activityUnits,
                dehydrationTimerActive,
                dehydrationTicksToAdvance,
                ThirstRules.DEFAULT_DRAIN_UNITS_PER_POINT,
                ThirstRules.DEFAULT_DEHYDRATION_DAMAGE_INTERVAL_TICKS
        );
    }

    public PlayerThirstData advance(
            int activityUnits,
            boolean dehydrationTimerActive,
            int dehydrationTicksToAdvance,
            int drainUnitsPerPoint,
            int dehydrationDamageIntervalTicks
    ) {
        // These checks guard the division and the modulo below.
        if (drainUnitsPerPoint < 1 || dehydrationDamageIntervalTicks < 1) {
            throw new IllegalArgumentException("Thirst runtime intervals must be positive");
        }
        int nextThirst = thirstLevel;
        int nextDrain = drainUnits;
        // At zero thirst the drain remainder is frozen, and activity is ignored. For example, with
        // thirst 10, drain 8000, activity 1200 and 8500 units per point, the total is 9200, so
        // thirst becomes 9 and drain becomes 700.
        if (nextThirst > 0) {
            int total = nextDrain + Math.max(0, activityUnits);
            nextThirst = Math.max(0, nextThirst - total / drainUnitsPerPoint);
            nextDrain = total % drainUnitsPerPoint;
        }

        // The timer wraps at the interval and resets to 0 when inactive. For example, 90 plus 20
        // gives 110, and 110 modulo 100 is 10.
        int nextDehydration = dehydrationTimerActive
                ? (dehydrationTicks + Math.max(0, dehydrationTicksToAdvance))
                        % dehydrationDamageIntervalTicks
                : 0;

        return changed(nextThirst, nextDrain, nextDehydration);
    }

    /**
     * Caps the level at the maximum, keeps the drain remainder and clears the dehydration timer; a
     * negative amount counts as 0.
     */
    public PlayerThirstData hydrate(int amount) {
        int nextThirst = Math.min(ThirstRules.DEFAULT_MAX_THIRST, thirstLevel + Math.max(0, amount));
        return changed(nextThirst, drainUnits, 0);
    }

    /**
     * The dehydration timer survives only if the level ends at 0. For example, thirst 3 minus 5
     * gives 0 and keeps the timer, while thirst 8 minus 5 clears it.
     */
    public PlayerThirstData consume(int amount) {
        int nextThirst = Math.max(0, thirstLevel - Math.max(0, amount));
        return changed(nextThirst, drainUnits, nextThirst == 0 ? dehydrationTicks : 0);
    }

    public boolean dehydrationDamageDue(boolean dehydrationTimerActive, int ticksToAdvance) {
        return dehydrationDamageDue(
                dehydrationTimerActive,
                ticksToAdvance,
                ThirstRules.DEFAULT_DEHYDRATION_DAMAGE_INTERVAL_TICKS
        );
    }

    /**
     * Compares against the pre-advance timer, so it must be called before advance wraps the value.
     * For example, 90 plus 20 is at least 100, which is due.
     */
    public boolean dehydrationDamageDue(
            boolean dehydrationTimerActive,
            int ticksToAdvance,
            int intervalTicks
    ) {
        if (intervalTicks < 1) {
            throw new IllegalArgumentException("Dehydration interval must be positive");
        }
        return dehydrationTimerActive
                && dehydrationTicks + Math.max(0, ticksToAdvance) >= intervalTicks;
    }

    /**
     * Returns the shared initial state, so the revision drops back to 0.
     */
    public PlayerThirstData resetOnRespawn() {
        return initial();
    }

    /**
     * Schema-1 data with identical values still yields a new record, which upgrades it. The
     * revision saturates at Long.MAX_VALUE instead of overflowing.
     */
    private PlayerThirstData changed(int nextThirst, int nextDrain, int nextDehydration) {
        if (schemaVersion == CURRENT_SCHEMA_VERSION
                && thirstLevel == nextThirst
                && drainUnits == nextDrain
                && dehydrationTicks == nextDehydration) {
            return this;
        }
        return new PlayerThirstData(
                CURRENT_SCHEMA_VERSION,
                nextThirst,
                nextDrain,
                nextDehydration,
                revision == Long.MAX_VALUE ? Long.MAX_VALUE : revision + 1L
        );
    }
}
