/*
 * Records, per player UUID, the game tick of that player's last accepted inspection request and
 * refuses requests that arrive sooner than the configured interval. Only accepted requests update
 * the stored tick, so rejected requests do not push the next allowed tick further out.
 */
package dev.braritec.rpg.spyglass;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Server-owned per-player throttle for spyglass inspection packets.
 */
public final class SpyglassInspectionRateLimiter {
    private final long minimumIntervalTicks;
    private final Map<UUID, Long> lastAcceptedTick = new HashMap<>();

    public SpyglassInspectionRateLimiter(final long minimumIntervalTicks) {
        if (minimumIntervalTicks < 1L) {
            throw new IllegalArgumentException("Minimum interval must be positive");
        }
        this.minimumIntervalTicks = minimumIntervalTicks;
    }

    /** Accept a request only when the per-player interval has elapsed. */
    public boolean tryAcquire(final UUID playerId, final long gameTick) {
        if (playerId == null || gameTick < 0L) {
            return false;
        }

        final Long previous = lastAcceptedTick.get(playerId);
        // Example with an interval of 4: after an acceptance at tick 100, tick 103 is refused (3 <
        // 4) and tick 104 is accepted. A tick below the stored one is accepted and replaces it.
        if (previous != null
                && gameTick >= previous
                && gameTick - previous < minimumIntervalTicks) {
            return false;
        }
        lastAcceptedTick.put(playerId, gameTick);
        return true;
    }

    /** Remove server-owned state when a player leaves. */
    public void forget(final UUID playerId) {
        lastAcceptedTick.remove(playerId);
    }

    /** Reset all server-owned throttle state. */
    public void clear() {
        lastAcceptedTick.clear();
    }
}
