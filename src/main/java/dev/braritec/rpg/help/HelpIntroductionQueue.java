/*
 * Paces proactive help introductions for each player with server ticks. Each player has one shared
 * next-eligible tick and a login floor that no introduction may come before. schedule starts the
 * first delay when a player joins, and scheduleAfterLogin sets the floor one interval after login.
 * poll picks the highest-priority pending topic and, once its tick has come, returns it and moves
 * eligibility one interval later. All state lives in two unsynchronized HashMaps keyed by player
 * id, and clear drops it for one player or for all.
 */
package dev.braritec.rpg.help;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Serializes proactive player help introductions across the whole player.
 *
 * <p>The first topic can be announced shortly after login, but recognition from
 * one topic never gives another topic an independent deadline.</p>
 */
public final class HelpIntroductionQueue {
    /**
     * Declaration order of all topics, scanned after the immediate needs.
     */
    private static final HelpTopic[] TOPICS = HelpTopic.values();
    /**
     * Checked first and in this order, so an unlocked survival, death-remains, nutrition or
     * climate chapter is introduced before any other unlocked chapter.
     */
    private static final HelpTopic[] IMMEDIATE_NEEDS = {
            HelpTopic.SURVIVAL,
            HelpTopic.DEATH_REMAINS,
            HelpTopic.NUTRITION,
            HelpTopic.CLIMATE
    };

    public static final long FIRST_DELAY_TICKS = 100L;
    /**
     * 1200 ticks, one minute at Minecraft's standard 20 ticks per second.
     */
    public static final long BETWEEN_INTRODUCTIONS_TICKS = 20L * 60L;

    private final long firstDelayTicks;
    private final long intervalTicks;
    /**
     * One deadline per player covers every topic, so recognising one topic never gives another
     * topic its own earlier deadline.
     */
    private final Map<UUID, Long> nextEligibleTicks = new HashMap<>();
    /**
     * Earliest tick allowed after a login; poll raises the deadline to at least this until an
     * introduction is shown or nothing is pending.
     */
    private final Map<UUID, Long> loginFloors = new HashMap<>();

    public HelpIntroductionQueue() {
        this(FIRST_DELAY_TICKS, BETWEEN_INTRODUCTIONS_TICKS);
    }

    /** Creates a queue with explicit pacing. */
    HelpIntroductionQueue(long firstDelayTicks, long intervalTicks) {
        // A zero first delay is allowed, but the interval must be at least one tick, so two
        // introductions can never share a tick.
        if (firstDelayTicks < 0L || intervalTicks < 1L) {
            throw new IllegalArgumentException("Invalid progressive help pacing");
        }
        this.firstDelayTicks = firstDelayTicks;
        this.intervalTicks = intervalTicks;
    }

    /** Begins measuring the onboarding delay for a joined player. */
    public void schedule(UUID playerId, long nowTick) {
        validate(playerId, nowTick);
        long eligible = saturatingAdd(nowTick, firstDelayTicks);
        // Example: joining at tick 500 with the default delay gives 600, but a login floor of 1700
        // lifts it to 1700.
        eligible = Math.max(eligible, loginFloors.getOrDefault(playerId, 0L));
        long delayed = eligible;
        // A deadline still in the future is kept as it is. Only a missing or already-passed
        // deadline is replaced, so a current deadline of 900 at tick 500 stays 900.
        nextEligibleTicks.compute(playerId, (uuid, current) ->
                current == null || current <= nowTick ? delayed : current);
    }

    /**
     * Re-establishes the post-login quiet period while preserving any pending first
     * introduction. This prevents an immediate chapter from appearing during login.
     */
    public void scheduleAfterLogin(UUID playerId, long nowTick) {
        validate(playerId, nowTick);
        // The floor is a full interval after login, not the shorter first delay.
        long eligible = saturatingAdd(nowTick, intervalTicks);
        loginFloors.put(playerId, eligible);
        // Lowers a later existing deadline to the floor and keeps an earlier one; poll still lifts
        // any earlier deadline up to the floor.
        nextEligibleTicks.merge(playerId, eligible, Math::min);
    }

    /** Returns at most one pending topic whose global eligibility tick has arrived. */
    public Optional<HelpTopic> poll(UUID playerId, long nowTick, ProgressiveHelpData data) {
        validate(playerId, nowTick);
        Objects.requireNonNull(data, "data");

        HelpTopic pending = firstPending(data);
        if (pending == null) {
            // With nothing pending, a deadline that has passed is dropped so a later topic gets a
            // fresh first delay. A deadline still ahead is kept, so a topic unlocked just after an
            // introduction still waits out the interval.
            Long eligible = nextEligibleTicks.get(playerId);
            if (eligible != null && nowTick >= eligible) {
                nextEligibleTicks.remove(playerId);
                loginFloors.remove(playerId);
            }
            return Optional.empty();
        }

        // The first poll that sees a pending topic starts the first-delay countdown. It returns
        // empty unless the first delay is zero.
        long eligible = nextEligibleTicks.computeIfAbsent(
                playerId, uuid -> saturatingAdd(nowTick, firstDelayTicks));
        eligible = Math.max(eligible, loginFloors.getOrDefault(playerId, 0L));
        if (nowTick < eligible) return Optional.empty();

        loginFloors.remove(playerId);
        // The next slot counts from the moment of showing, not from the old deadline: shown at
        // 1750 gives 2950 with the default interval. poll does not change data, so marking the
        // topic as introduced is left to the caller.
        nextEligibleTicks.put(playerId, saturatingAdd(nowTick, intervalTicks));
        return Optional.of(pending);
    }

    public void clear(UUID playerId) {
        if (playerId != null) {
            nextEligibleTicks.remove(playerId);
            loginFloors.remove(playerId);
        }
    }

    public void clear() {
        nextEligibleTicks.clear();
        loginFloors.clear();
    }

    /** Returns the first introduction that is both unlocked and still pending, immediate needs first. */
    static HelpTopic firstPending(ProgressiveHelpData data) {
        Objects.requireNonNull(data, "data");
        for (HelpTopic topic : IMMEDIATE_NEEDS) {
            if (data.isUnlocked(topic) && !data.wasIntroduced(topic)) return topic;
        }
        // Immediate needs are scanned again here without effect, because they already failed the
        // same test above.
        for (HelpTopic topic : TOPICS) {
            if (data.isUnlocked(topic) && !data.wasIntroduced(topic)) return topic;
        }
        // Null means no chapter is both unlocked and not yet introduced.
        return null;
    }

    private static void validate(UUID playerId, long nowTick) {
        Objects.requireNonNull(playerId, "playerId");
        if (nowTick < 0L) throw new IllegalArgumentException("Server tick cannot be negative");
    }

    private static long saturatingAdd(long value, long addition) {
        // Clamps at Long.MAX_VALUE instead of wrapping. The constructor keeps additions
        // nonnegative, so only upward overflow can occur.
        return value > Long.MAX_VALUE - addition ? Long.MAX_VALUE : value + addition;
    }
}
