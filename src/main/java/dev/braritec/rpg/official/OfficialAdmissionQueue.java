/*
 * Tracks which players hold the limited active slots and who is waiting for one. join admits a
 * player directly while slots remain, queues them with a clock reading while the waiting room has
 * space, and rejects them otherwise. leave frees a slot and promotes the first player from
 * ordered(), recording wait times through AccountRuntime metrics. Every public method synchronizes
 * on the instance, so the active set and waiting map always change together.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.SupporterQueueOrder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.ToIntFunction;

/** Bounded admission queue for the public lobby. */
public final class OfficialAdmissionQueue {
	public enum Decision { ACTIVE, QUEUED, REJECTED_QUEUE_FULL }

	private final int activeCapacity;
	private final int waitingCapacity;

	private final Set<UUID> active = new LinkedHashSet<>();
	/**
	 * Maps each waiting player to the clock reading taken when they joined. Insertion order is
	 * kept, and ordered() hands these keys and the priority function to SupporterQueueOrder.
	 */
	private final Map<UUID, Long> waiting = new LinkedHashMap<>();
	private final ToIntFunction<UUID> priority;
	private final LongSupplier clock;

	public OfficialAdmissionQueue(int activeCapacity, int waitingCapacity) {
		// Defaults give every player priority 0 and read time in milliseconds from the monotonic
		// nanosecond clock.
		this(activeCapacity, waitingCapacity, player -> 0, () -> System.nanoTime() / 1_000_000L);
	}

	public OfficialAdmissionQueue(int activeCapacity, int waitingCapacity, ToIntFunction<UUID> priority, LongSupplier clock) {
		// A waiting capacity of 0 is allowed: every join beyond the active limit is then rejected.
		if (activeCapacity < 1 || activeCapacity > 1000) throw new IllegalArgumentException("Invalid active capacity");
		if (waitingCapacity < 0 || waitingCapacity > 1000) throw new IllegalArgumentException("Invalid queue capacity");
		this.activeCapacity = activeCapacity;
		this.waitingCapacity = waitingCapacity;
		this.priority = Objects.requireNonNull(priority);
		this.clock = Objects.requireNonNull(clock);
	}

	/**
	 * Repeat joins report the current state without changing it. Example with 2 active and 1
	 * waiting slot: A and B become active, C is queued and D is rejected.
	 */
	public synchronized Decision join(UUID playerId) {
		if (playerId == null) throw new IllegalArgumentException("Player is required");
		if (active.contains(playerId)) return Decision.ACTIVE;
		if (waiting.containsKey(playerId)) return Decision.QUEUED;
		if (active.size() < activeCapacity) {
			active.add(playerId);
			return Decision.ACTIVE;
		}
		if (waiting.size() >= waitingCapacity) return Decision.REJECTED_QUEUE_FULL;
		waiting.put(playerId, clock.getAsLong());
		return Decision.QUEUED;
	}

	/** Removes an active or waiting member and returns the first waiting player, in priority order, promoted into the freed slot. */
	public synchronized Optional<UUID> leave(UUID playerId) {
		boolean freed = active.remove(playerId);
		Long leftQueue = waiting.remove(playerId);
		// Wait times are clamped to 0 to 86,400,000 ms before recording, so a clock reading
		// earlier than the join records 0.
		if (leftQueue != null) AccountRuntime.serviceMetric("QUEUE_ABANDON", "LEFT", Math.clamp(clock.getAsLong() - leftQueue, 0, 24 * 60 * 60 * 1000));
		// Promotion happens only when an active slot was actually freed; a waiting player who
		// leaves promotes no one. In the example, B leaving returns C, who becomes active.
		if (!freed || waiting.isEmpty()) return Optional.empty();
		UUID promoted = ordered().getFirst();
		long queued = waiting.remove(promoted);
		AccountRuntime.serviceMetric("QUEUE_WAIT", "ADMITTED", Math.clamp(clock.getAsLong() - queued, 0, 24 * 60 * 60 * 1000));
		active.add(promoted);
		return Optional.of(promoted);
	}

	public synchronized boolean isActive(UUID playerId) { return active.contains(playerId); }

	/** Returns a one-based waiting position, or zero for active and unknown players. */
	public synchronized int position(UUID playerId) {
		// Walks the ordered list on every call, so a position can change as players join, leave or
		// change priority.
		int place = 1;
		for (UUID waitingId : ordered()) {
			if (waitingId.equals(playerId)) return place;
			place++;
		}
		return 0;
	}

	private List<UUID> ordered() {
		return SupporterQueueOrder.ordered(waiting.keySet(), priority);
	}

	public synchronized int activeCount() { return active.size(); }
	public synchronized int waitingCount() { return waiting.size(); }
	public synchronized int activeCapacity() { return activeCapacity; }
	public synchronized int waitingCapacity() { return waitingCapacity; }

	/**
	 * Removes everyone without recording any metrics.
	 */
	public synchronized void clear() {
		active.clear();
		waiting.clear();
	}
}
