/*
 * Keeps a bounded, thread-safe waiting list of players for duels. join adds each player once, up
 * to the capacity. The pollPair variants first drop players that fail an eligibility test, then
 * take two of those left and return them as a Pair. position and the first two pollPair variants
 * order players through SupporterQueueOrder.ordered with the priority function. The third variant
 * lets the caller choose the two ids. Every method locks on the queue instance.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.classarena.SupporterQueueOrder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

final class OfficialDuelQueue {
    enum Decision {JOINED, ALREADY_QUEUED, FULL}

    record Pair(UUID first, UUID second) {
        Pair {
            // Null or identical ids throw, so a Pair always names two different players.
            if (first == null || second == null || first.equals(second)) {
                throw new IllegalArgumentException("A duel needs two different players");
            }
        }
    }

    private final int capacity;
    /**
     * Keeps join order and rejects duplicates.
     */
    private final Set<UUID> waiting = new LinkedHashSet<>();
    private final ToIntFunction<UUID> priority;

    OfficialDuelQueue(int capacity) {
        this(capacity, ignored -> 0);
    }

    OfficialDuelQueue(int capacity, ToIntFunction<UUID> priority) {
        // Capacity runs from 2 to 1000 inclusive. Below 2, no pair could ever form.
        if (capacity < 2 || capacity > 1_000) {
            throw new IllegalArgumentException("Invalid duel queue capacity");
        }
        this.capacity = capacity;
        this.priority = Objects.requireNonNull(priority);
    }

    synchronized Decision join(UUID playerId) {
        if (playerId == null) throw new IllegalArgumentException("Player is required");
        if (waiting.contains(playerId)) return Decision.ALREADY_QUEUED;
        // The duplicate check runs first, so a player already waiting in a full queue gets
        // ALREADY_QUEUED, not FULL.
        if (waiting.size() >= capacity) return Decision.FULL;
        waiting.add(playerId);
        return Decision.JOINED;
    }

    synchronized boolean leave(UUID playerId) {
        return waiting.remove(playerId);
    }

    synchronized boolean contains(UUID playerId) {
        return waiting.contains(playerId);
    }

    synchronized int size() {
        return waiting.size();
    }

    synchronized int capacity() {
        return capacity;
    }

    /**
     * Returns a 1-based place in priority order, or 0 when the player is not waiting.
     */
    synchronized int position(UUID playerId) {
        int position = 1;
        for (UUID waitingPlayer : SupporterQueueOrder.ordered(waiting, priority)) {
            if (waitingPlayer.equals(playerId)) return position;
            position++;
        }
        return 0;
    }

    synchronized Optional<Pair> pollPair() {
        return pollPair(ignored -> true);
    }

    synchronized Optional<Pair> pollPair(Predicate<UUID> eligible) {
        // Ineligible players are removed from the queue for good, not just skipped for this poll.
        waiting.removeIf(id -> !eligible.test(id));
        if (waiting.size() < 2) return Optional.empty();
        List<UUID> ordered = SupporterQueueOrder.ordered(waiting, priority);
        UUID first = ordered.get(0);
        UUID second = ordered.get(1);
        waiting.remove(first);
        waiting.remove(second);
        return Optional.of(new Pair(first, second));
    }

    synchronized Optional<Pair> pollPair(
        Predicate<UUID> eligible,
        Function<List<UUID>, List<UUID>> matching
    ) {
        waiting.removeIf(id -> !eligible.test(id));
        // The matcher gets an immutable snapshot. Its answer is used only if it names exactly two
        // different ids that are still waiting; otherwise nothing more is removed, though
        // ineligible players are already gone.
        List<UUID> ids = matching.apply(List.copyOf(waiting));
        if (ids.size() != 2 || ids.get(0).equals(ids.get(1)) || !waiting.containsAll(ids)) {
            return Optional.empty();
        }
        waiting.removeAll(ids);
        return Optional.of(new Pair(ids.get(0), ids.get(1)));
    }

    synchronized void clear() {
        waiting.clear();
    }
}
