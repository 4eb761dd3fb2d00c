/*
 * Keeps a bounded two-way mapping between actor objects and integer ids under one lock, so both
 * directions stay consistent: ids is keyed by object identity, actors by id. track, retire and
 * clear change both maps together.
 */
package dev.braritec.rpg.industry.representation;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

public final class ProjectionActors<T> {
	private final int limit;
	private final Map<T, Integer> ids = new IdentityHashMap<>();
	private final Map<Integer, T> actors = new HashMap<>();

	public ProjectionActors(final int limit) {
		if (limit < 1 || limit > 16_384) {
			throw new IllegalArgumentException("Projection actor limit");
		}
		this.limit = limit;
	}

	public synchronized boolean contains(final T actor) {
		return ids.containsKey(actor);
	}

	/** Returns false when the fixed runtime projection budget cannot take a new actor. */
	public synchronized boolean track(final T actor, final int id) {
		Objects.requireNonNull(actor);
		final T previous = actors.get(id);
		// Only a new id counts toward the limit; rebinding an id already in use is allowed even
		// when full.
		if (previous == null && actors.size() >= limit) {
			return false;
		}
		// Example: after track(a, 1), track(b, 1) drops a from ids, leaving only 1 mapped to b.
		if (previous != null && previous != actor) {
			ids.remove(previous);
		}
		final Integer formerId = ids.put(actor, id);
		if (formerId != null && formerId != id && actors.get(formerId) == actor) {
			actors.remove(formerId);
		}
		actors.put(id, actor);
		return true;
	}

	public synchronized Integer retire(final T actor) {
		final Integer id = ids.remove(actor);
		if (id != null && actors.get(id) == actor) {
			actors.remove(id);
			return id;
		}
		return null;
	}

	public synchronized void clear() {
		ids.clear();
		actors.clear();
	}
}
