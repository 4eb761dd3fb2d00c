/*
 * Keeps one accepted tick per player and rejects requests that arrive sooner than the configured
 * interval after the last accepted one.
 */
package dev.braritec.rpg.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerRequestRateLimiter {
    private final long minimumIntervalTicks;
    private final Map<UUID, Long> lastAcceptedTick = new HashMap<>();

    public PlayerRequestRateLimiter(long minimumIntervalTicks) {
        if (minimumIntervalTicks < 1) throw new IllegalArgumentException("Minimum interval must be positive");
        this.minimumIntervalTicks = minimumIntervalTicks;
    }

    public boolean tryAcquire(UUID playerId, long gameTick) {
        if (playerId == null || gameTick < 0) return false;
        Long previous = lastAcceptedTick.get(playerId);
        // With an interval of 5 and an accepted tick of 100, tick 104 is rejected (4 < 5) and 105
        // is accepted; rejections leave the stored tick unchanged, and a tick earlier than the
        // stored one is accepted and replaces it.
        if (previous != null && gameTick >= previous && gameTick - previous < minimumIntervalTicks) return false;
        lastAcceptedTick.put(playerId, gameTick);
        return true;
    }

    /**
     * Drops one player's entry, so their next request is accepted regardless of timing.
     */
    public void forget(UUID playerId) {
        lastAcceptedTick.remove(playerId);
    }

    public void clear() {
        lastAcceptedTick.clear();
    }
}
