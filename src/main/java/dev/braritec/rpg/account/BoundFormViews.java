/*
 * Tracks at most one outstanding form lease per character UUID, with the number of characters
 * holding a lease capped by a budget. begin issues a lease and replaces any earlier one for that
 * character. consume accepts a lease once, only if its actor, connection and session all match and
 * it is still the current lease. The invalidate methods and clear discard leases early.
 */
package dev.braritec.rpg.account;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/** Owns one currently valid consume-once form lease per persistent character. */
public final class BoundFormViews {
    private final int limit;
    private final Map<UUID, Lease> current = new HashMap<>();
    /**
     * The budget must lie between 1 and 1024 and caps how many distinct characters can hold a
     * lease at the same time.
     */
    public BoundFormViews(final int budget) { if (budget < 1 || budget > 1024) throw new IllegalArgumentException("Form lease budget"); limit = budget; }

    /** Revokes any older lease for the persistent character before creating its replacement. */
    public Optional<Lease> begin(final UUID game, final Object actor, final Object connection, final String session) {
        Objects.requireNonNull(game); Objects.requireNonNull(actor); Objects.requireNonNull(connection); Objects.requireNonNull(session);
        // A blank session is refused. A new character is refused once the map is full, but a
        // character that already holds a lease can always replace it. For example, with a limit of
        // 1 and character A holding a lease, B gets empty while A gets a fresh lease.
        if (session.isBlank() || !current.containsKey(game) && current.size() >= limit) return Optional.empty();
        final Lease lease = new Lease(game, actor, connection, session); current.put(game, lease); return Optional.of(lease);
    }

    /** Accepts only the complete lease identity that requested the form. */
    public boolean consume(final Lease lease, final Object actualActor, final Object actualConnection, final String actualSession) {
        // Actor and connection are compared by reference and the session by equals. The final
        // check rejects a lease that a later begin has replaced.
        if (lease == null || lease.actor != actualActor || lease.connection != actualConnection || !lease.session.equals(actualSession) || current.get(lease.game) != lease) return false;
        // Removing the lease makes it single-use, because a second consume no longer finds it as
        // current.
        current.remove(lease.game);
        return true;
    }

    public void invalidate(final UUID game) { current.remove(game); }
    public void clear() { current.clear(); }
    /**
     * The two-argument remove drops the entry only while it is still this lease, so invalidating a
     * stale lease keeps its replacement. invalidate(UUID), by contrast, drops whatever lease is
     * current.
     */
    public void invalidate(final Lease lease) { if (lease != null) current.remove(lease.game, lease); }

    /**
     * Opaque token: its fields and constructor are private, so only begin can create leases.
     */
    public static final class Lease {
        private final UUID game;
        private final Object actor;
        private final Object connection;
        private final String session;
        private Lease(final UUID game, final Object actor, final Object connection, final String session) {
            this.game = game; this.actor = actor; this.connection = connection; this.session = session;
        }
    }
}
