/*
 * Counts rate-limited mod requests per player in windows of 20 game ticks. rejected returns true
 * exactly once per window, on the 40th rejection, which OfficialSecurityService reports as a
 * PACKET_FLOOD risk signal; further rejections in the same window return false, so one flood makes
 * one signal per second at most. Every method is synchronized, since the map is a plain HashMap.
 */
package dev.braritec.rpg.official;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class OfficialRequestBurstTracker {
    /** Window length and rejection count that the service writes into its audit entry. */
    private static final long WINDOW_TICKS = 20L;
    private static final int BURST_REJECTIONS = 40;

    private final Map<UUID, Window> windows = new HashMap<>();

    /**
     * A window opened at tick 100 covers ticks 100 to 119; tick 120, or any tick before the
     * start, opens a new one with a count of zero.
     */
    public synchronized boolean rejected(UUID playerId, long gameTime) {
        if (playerId == null) return false;
        Window window = windows.get(playerId);
        if (window == null || gameTime < window.start() || gameTime - window.start() >= WINDOW_TICKS) {
            window = new Window(gameTime, 0);
        }
        int count = window.count() < BURST_REJECTIONS ? window.count() + 1 : window.count();
        windows.put(playerId, new Window(window.start(), count));
        // Only the rejection that reaches the threshold completes the burst.
        return count == BURST_REJECTIONS && window.count() < BURST_REJECTIONS;
    }

    public synchronized void forget(UUID playerId) {
        if (playerId != null) windows.remove(playerId);
    }

    public synchronized void clear() {
        windows.clear();
    }

    private record Window(long start, int count) {
    }
}
