/*
 * Holds PvP deaths per server for at least one game tick so that two players who kill each other
 * in the same tick are resolved together. enqueue stores a death with the overworld game time;
 * tick takes entries from earlier ticks in a fixed order, pairs each with its reciprocal and
 * passes pairs to MmrService.resolveSimultaneousPvp and lone deaths to MmrService.resolvePvp.
 * Assists are resolved only when that call returns true. clear drops a server's entries without
 * resolving them.
 */
package dev.braritec.rpg.mmr;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Bounded one-tick buffer that resolves simultaneous PvP deaths symmetrically. */
final class MmrPvpDeathQueue {
	private static final int MAX_PENDING_PER_SERVER = 4096;
	/**
	 * Keyed by server identity; a server's list is removed once it empties.
	 */
	private static final Map<MinecraftServer, List<Pending>> PENDING = new IdentityHashMap<>();

	private MmrPvpDeathQueue() {
	}

	static synchronized boolean enqueue(
			MinecraftServer server,
			UUID resultId,
			ServerPlayer winner,
			ServerPlayer loser,
			List<UUID> assists
	) {
		List<Pending> pending = PENDING.computeIfAbsent(server, ignored -> new ArrayList<>());
		// A repeated result id reports success without adding a second entry; a full queue returns
		// false and records nothing.
		if (pending.stream().anyMatch(value -> value.resultId().equals(resultId))) return true;
		if (pending.size() >= MAX_PENDING_PER_SERVER) return false;
		pending.add(new Pending(resultId, winner, loser, assists, server.overworld().getGameTime()));
		return true;
	}

	static void tick(MinecraftServer server) {
		List<Pending> due;
		synchronized (MmrPvpDeathQueue.class) {
			List<Pending> pending = PENDING.get(server);
			if (pending == null || pending.isEmpty()) return;
			long nowGameTime = server.overworld().getGameTime();
			// Only entries from earlier ticks are due, so a death from this tick waits for a
			// possible reciprocal; sorting by loser then winner UUID makes the order independent
			// of arrival.
			due = pending.stream()
					.filter(value -> value.queuedGameTime() < nowGameTime)
					.sorted(Comparator.comparing((Pending value) -> value.loser().getUUID())
							.thenComparing(value -> value.winner().getUUID()))
					.toList();
			pending.removeAll(due);
			if (pending.isEmpty()) PENDING.remove(server);
		}
		// Resolution runs outside the lock; deaths enqueued meanwhile go into a new list for a
		// later tick.
		List<Pending> processed = new ArrayList<>();
		for (Pending event : due) {
			if (processed.contains(event)) continue;
			// A reciprocal is a due entry with the roles swapped; both are marked processed before
			// resolving, so the loop skips the second when it reaches it.
			Pending reciprocal = due.stream()
					.filter(other -> other != event && !processed.contains(other))
					.filter(other -> other.winner().getUUID().equals(event.loser().getUUID()))
					.filter(other -> other.loser().getUUID().equals(event.winner().getUUID()))
					.findFirst()
					.orElse(null);
			if (reciprocal != null) {
				processed.add(event);
				processed.add(reciprocal);
				if (MmrService.resolveSimultaneousPvp(
						event.resultId(),
						reciprocal.resultId(),
						event.winner(),
						event.loser())) {
					MmrService.resolveAssists(event.resultId(), event.assists(), event.loser());
					MmrService.resolveAssists(reciprocal.resultId(), reciprocal.assists(), reciprocal.loser());
				}
				continue;
			}
			processed.add(event);
			if (MmrService.resolvePvp(event.resultId(), event.winner(), event.loser())) {
				MmrService.resolveAssists(event.resultId(), event.assists(), event.loser());
			}
		}
	}

	static synchronized void clear(MinecraftServer server) {
		PENDING.remove(server);
	}

	static synchronized int pending(MinecraftServer server) {
		return PENDING.getOrDefault(server, List.of()).size();
	}

	private record Pending(
			UUID resultId,
			ServerPlayer winner,
			ServerPlayer loser,
			List<UUID> assists,
			long queuedGameTime
	) {
		private Pending {
			// Copies the assist list so later changes by the caller cannot alter a queued entry.
			assists = List.copyOf(assists);
		}
	}
}
