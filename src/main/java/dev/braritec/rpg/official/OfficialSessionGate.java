/*
 * Tracks the official session of each connected player as PENDING (challenge sent or Bedrock
 * admission started) or AUTHORIZED. A session becomes authorized only from PENDING, so a player
 * whose session was never begun, or was forgotten because of a disconnect, rejection or quarantine
 * route, can never be authorized by a late reply. Every method is synchronized on the gate, so
 * begin, authorize and forget never interleave for one player.
 */
package dev.braritec.rpg.official;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Per-player session state behind OfficialSecurityService.isAuthorized. */
public final class OfficialSessionGate {
    private enum State { PENDING, AUTHORIZED }

    private final Map<UUID, State> sessions = new HashMap<>();

    /** Starts a new pending session, replacing any earlier state for this player. */
    public synchronized void begin(UUID playerId) {
        if (playerId == null) throw new IllegalArgumentException("Player is required");
        sessions.put(playerId, State.PENDING);
    }

    /**
     * Moves a pending session to authorized and returns true. A missing session, or one that is
     * already authorized, returns false and changes nothing, so each begin allows exactly one
     * authorization.
     */
    public synchronized boolean authorize(UUID playerId) {
        if (playerId == null || sessions.get(playerId) != State.PENDING) return false;
        sessions.put(playerId, State.AUTHORIZED);
        return true;
    }

    public synchronized boolean isAuthorized(UUID playerId) {
        return playerId != null && sessions.get(playerId) == State.AUTHORIZED;
    }

    public synchronized void forget(UUID playerId) {
        if (playerId != null) sessions.remove(playerId);
    }

    public synchronized void clear() {
        sessions.clear();
    }
}
