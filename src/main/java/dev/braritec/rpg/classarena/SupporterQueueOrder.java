/*
 * Orders waiting players by supporter priority, highest first, and drops duplicate UUIDs.
 */
package dev.braritec.rpg.classarena;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.ToIntFunction;

public final class SupporterQueueOrder {
	private SupporterQueueOrder() {
	}

	/**
	 * Priority is read once per UUID and clamped to 0..3, and the first occurrence of a duplicate
	 * wins; arrivals A(1), B(3), C(1) give B, A, C.
	 */
	public static List<UUID> ordered(Collection<UUID> arrivals, ToIntFunction<UUID> priority) {
		LinkedHashMap<UUID, Integer> weights = new LinkedHashMap<>();
		for (UUID id : arrivals)
			weights.putIfAbsent(id, Math.clamp(priority.applyAsInt(id), 0, 3));
		// Stable sort: equal priorities keep arrival order.
		return weights.keySet().stream()
				.sorted(Comparator.<UUID>comparingInt(weights::get).reversed())
				.toList();
	}
}
