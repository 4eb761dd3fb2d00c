/*
 * Accumulates snapshot parts for one connection until every entry of a token is present, then
 * returns the whole list. Parts must arrive in offset order with matching metadata and total.
 * Anything stale, out of order or mismatched returns null and is dropped.
 */
package dev.braritec.rpg.archive;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Reassembles one snapshot by connection identity and monotonic token. */
public final class ArchiveSnapshotParts<K, E> {
    public static final int MAX_ENTRIES = 6 * 66 * 32;
    public static final int PART_ENTRIES = 128;

    /**
     * Held weakly so a closed connection is not kept reachable; a different connection object
     * resets all progress.
     */
    private WeakReference<Object> connection = new WeakReference<>(null);
    private long token = -1;
    private K metadata;
    private int total;
    private ArrayList<E> pending;

    /** Returns a detached complete list, `null` while waiting, or rejects bad input. */
    public List<E> accept(Object connection, long token, K metadata, int offset, int total,
            List<E> entries) {
        validate(offset, total, entries.size());
        if (connection == null || token < 0) throw new IllegalArgumentException("Invalid archive connection/token");
        if (this.connection.get() != connection) {
            this.connection = new WeakReference<>(connection);
            this.token = -1;
            pending = null;
        }
        // With total 300, parts at offsets 0, 128 and 256 holding 128, 128 and 44 entries complete
        // on the third call. If offset 128 arrives before 0, it is dropped and assembly stalls
        // until a newer token starts over.
        if (token < this.token) return null;
        if (offset == 0 && token > this.token) {
            this.token = token;
            this.metadata = metadata;
            this.total = total;
            pending = new ArrayList<>(total);
        }
        if (token != this.token || pending == null || !Objects.equals(this.metadata, metadata)
                || this.total != total || pending.size() != offset) return null;
        pending.addAll(entries);
        if (pending.size() < total) return null;
        var complete = List.copyOf(pending);
        // Clearing pending makes a repeated final part, or a second offset-0 part with the same
        // token, return null, so each token completes at most once.
        pending = null;
        return complete;
    }

    public static void validate(int offset, int total, int size) {
        // An empty part is legal only as the whole empty snapshot (offset 0, total 0), which
        // accept completes at once as an empty list.
        if (offset < 0 || total < 0 || total > MAX_ENTRIES || size < 0 || size > PART_ENTRIES
                || offset > total || size > total - offset || size == 0 && (offset != 0 || total != 0)) {
            throw new IllegalArgumentException("Invalid archive part");
        }
    }
}
