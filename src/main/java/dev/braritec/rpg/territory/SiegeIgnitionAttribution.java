/*
 * Keeps a process-wide, time-limited map from an explosive entity's id to the player blamed for
 * igniting it. All access is synchronized, the map is bounded by evicting the oldest entries, and
 * an entry stays until it expires, so every check of the one blast credits the same ignition.
 */
package dev.braritec.rpg.territory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class SiegeIgnitionAttribution {
    static final long RETENTION_MILLIS = 60_000L;

    private static final int MAX_ENTRIES = 4096;
    /**
     * Insertion order makes the first key the oldest, which eviction relies on.
     */
    private static final Map<UUID, Entry> ENTRIES = new LinkedHashMap<>();

    private SiegeIgnitionAttribution() {
    }

    static synchronized void record(
            UUID explosiveEntityId,
            UUID playerId,
            long nowMillis
    ) {
        if (explosiveEntityId == null || playerId == null || nowMillis < 0L) {
            return;
        }
        prune(nowMillis);
        // Removing first re-inserts a refreshed entry at the end, making it the newest.
        ENTRIES.remove(explosiveEntityId);
        while (ENTRIES.size() >= MAX_ENTRIES) {
            ENTRIES.remove(ENTRIES.keySet().iterator().next());
        }
        ENTRIES.put(
                explosiveEntityId,
                new Entry(
                        playerId,
                        saturatedAdd(nowMillis, RETENTION_MILLIS)
                )
        );
    }

    static synchronized UUID resolve(UUID explosiveEntityId, long nowMillis) {
        // Expiry is inclusive, so a lookup at exactly expiresAtMillis still succeeds.
        Entry entry = ENTRIES.get(explosiveEntityId);
        return entry != null && entry.expiresAtMillis() >= nowMillis
                ? entry.playerId()
                : null;
    }

    static synchronized void prune(long nowMillis) {
        ENTRIES.entrySet().removeIf(entry ->
                entry.getValue().expiresAtMillis() < nowMillis
        );
    }

    static synchronized void clear() {
        ENTRIES.clear();
    }

    static synchronized int size() {
        return ENTRIES.size();
    }

    private static long saturatedAdd(long left, long right) {
        // Clamps to Long.MAX_VALUE instead of overflowing to a negative expiry.
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private record Entry(UUID playerId, long expiresAtMillis) {
    }
}
