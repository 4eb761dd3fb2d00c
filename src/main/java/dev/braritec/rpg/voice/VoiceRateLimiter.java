/*
 * Keeps one window per sender UUID in a plain HashMap, so every method is synchronized.
 */
package dev.braritec.rpg.voice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Accepts frames of the expected size with strictly increasing sequence numbers, up to a fixed
 * number per sender in each 20-tick window. Stale or duplicate sequence numbers are rejected.
 */
public final class VoiceRateLimiter {
    private final Map<UUID, State> states = new HashMap<>();

    public synchronized boolean accept(UUID sender, long gameTick, int sequence, int encodedBytes) {
        // Only frames of exactly 404 encoded bytes are accepted.
        if (sender == null || sequence < 0 || encodedBytes != 404) return false;

        State state = states.get(sender);
        // A window spans 20 ticks from its start: one opened at tick 100 covers ticks 100 to 119,
        // and tick 120 opens a new one, as does any tick before the start. lastSequence carries
        // over, so replays stay rejected.
        if (state == null || gameTick < state.windowStart || gameTick - state.windowStart >= 20L) {
            state = new State(gameTick, 0, state == null ? -1 : state.lastSequence);
        }
        if (sequence <= state.lastSequence
                || state.frames >= ProximityVoicePolicy.MAX_FRAMES_PER_SECOND) {
            // Rejected frames still store a reset window, but their sequence is not recorded.
            states.put(sender, state);
            return false;
        }

        states.put(sender, new State(state.windowStart, state.frames + 1, sequence));
        return true;
    }

    public synchronized void forget(UUID sender) {
        states.remove(sender);
    }

    public synchronized void clear() {
        states.clear();
    }

    private record State(long windowStart, int frames, int lastSequence) {
    }
}
