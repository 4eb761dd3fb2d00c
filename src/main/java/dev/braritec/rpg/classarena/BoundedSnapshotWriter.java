/*
 * Queues snapshot writes by normalized path and runs them on one daemon worker thread, capturing
 * the bytes only when each write starts. offer enqueues without blocking, merging repeat offers
 * for a path and refusing once the queue or the failure record reaches the bound; writeNow writes
 * one path on the caller's thread after any queued or in-flight write of it finishes; flush waits
 * for the whole queue and reports recorded failures. All state is guarded by the object monitor,
 * and wait/notifyAll link the worker with waiting callers.
 */
package dev.braritec.rpg.classarena;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class BoundedSnapshotWriter implements AutoCloseable {

    @FunctionalInterface
    public interface Write {
        void write(Path path, byte[] bytes) throws IOException;
    }

    /**
     * Called on whichever thread performs the write, so the bytes reflect state at write time
     * rather than at offer time.
     */
    @FunctionalInterface
    public interface Bytes {
        byte[] capture() throws IOException;
    }

    /**
     * Between 1 and 256; bounds both the queue including the active write and the number of paths
     * with a recorded failure.
     */
    private final int maximum;
    private final Write sink;
    private final Thread worker;
    private final LinkedHashMap<Path, Bytes> pending = new LinkedHashMap<>();
    /**
     * A path's failure stays until a later write of the same path succeeds, so flush keeps
     * throwing until then.
     */
    private final Map<Path, IOException> failures = new LinkedHashMap<>();
    /**
     * Paths a writeNow call is handling; offer refuses them and a null await waits for the set to
     * empty.
     */
    private final Set<Path> fenced = new HashSet<>();
    /**
     * active is the path the worker is writing; priority is the path a writeNow call wants moved
     * ahead of the queue.
     */
    private Path active, priority;
    private boolean closing;
    private long written, coalesced, maxWriteNanos;

    public BoundedSnapshotWriter(String name, int maximum) {
        this(name, maximum, ArenaFiles::atomic);
    }

    public BoundedSnapshotWriter(String name, int maximum, Write sink) {
        if (maximum < 1 || maximum > 256) {
            throw new IllegalArgumentException("Invalid checkpoint bound");
        }
        this.maximum = maximum;
        this.sink = java.util.Objects.requireNonNull(sink);
        worker = new Thread(this::work, name);
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized boolean offer(Path requestedPath, Bytes provider) {
        Path path = requestedPath.toAbsolutePath().normalize();
        java.util.Objects.requireNonNull(provider);
        if (closing || fenced.contains(path)) {
            return false;
        }
        // A new path is refused when queued plus active already equals maximum: with maximum 2, A
        // queued and B active, C is refused while A and B are still accepted.
        if (!pending.containsKey(path) && !path.equals(active)
                && pending.size() + (active == null ? 0 : 1) >= maximum) {
            return false;
        }
        // Once maximum paths have failed, only those paths can be offered again.
        if (!failures.containsKey(path) && failures.size() >= maximum) {
            return false;
        }
        // Replacing an existing key keeps its queue position, so the newer provider is written in
        // the older one's slot and counted as coalesced.
        if (pending.put(path, provider) != null) {
            coalesced++;
        }
        notifyAll();
        return true;
    }

    public void writeNow(Path requestedPath, Bytes provider) throws IOException {
        Path path = requestedPath.toAbsolutePath().normalize();
        synchronized (this) {
            // fenced.add fails when another writeNow holds the same path, so concurrent calls for
            // one path throw instead of interleaving.
            if (closing || !fenced.add(path)) {
                throw new IOException("Checkpoint path unavailable");
            }
            priority = path;
            notifyAll();
        }
        try {
            // Waits for a queued or in-flight write of this path to finish so the older data
            // cannot land after this write.
            await(path);
            sink.write(path, provider.capture());
            synchronized (this) {
                failures.remove(path);
                written++;
            }
        } finally {
            // Always lifts the fence and priority and wakes waiters, even if capture or write
            // failed; such a failure propagates to the caller without being recorded in failures.
            synchronized (this) {
                fenced.remove(path);
                if (path.equals(priority)) {
                    priority = null;
                }
                notifyAll();
            }
        }
    }

    /**
     * A null path waits until nothing is active, queued or fenced; otherwise only until this path
     * is neither active nor queued. Gives up after 30 seconds.
     */
    private synchronized void await(Path path) throws IOException {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (path == null ? active != null || !pending.isEmpty() || !fenced.isEmpty()
                : path.equals(active) || pending.containsKey(path)) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                throw new IOException("Checkpoint deadline exceeded; recovery retained");
            }
            try {
                // At least 1 ms, since wait(0) would block with no timeout.
                wait(Math.max(1, remaining / 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Checkpoint interrupted", e);
            }
        }
    }

    public void flush() throws IOException {
        await(null);
        synchronized (this) {
            if (!failures.isEmpty()) {
                throw new IOException("Routine checkpoint failed", failures.values().iterator().next());
            }
        }
    }

    private void work() {
        while (true) {
            Path path;
            Bytes provider;
            synchronized (this) {
                // Sleeps until work arrives or closing is set; when closing, it keeps draining
                // queued paths and returns only once the queue is empty.
                while (pending.isEmpty() && !closing) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (pending.isEmpty()) {
                    return;
                }
                // Takes the priority path if it is queued, otherwise the oldest entry.
                path = priority != null && pending.containsKey(priority) ? priority : pending.keySet().iterator().next();
                provider = pending.remove(path);
                active = path;
            }
            long start = System.nanoTime();
            IOException failure = null;
            try {
                sink.write(path, provider.capture());
            } catch (Exception e) {
                // Non-IO exceptions from capture or the sink are wrapped so every stored failure
                // is an IOException.
                failure = e instanceof IOException io ? io : new IOException("Cannot prepare checkpoint", e);
            }
            synchronized (this) {
                maxWriteNanos = Math.max(maxWriteNanos, System.nanoTime() - start);
                if (failure == null) {
                    failures.remove(path);
                    written++;
                } else {
                    failures.put(path, failure);
                }
                active = null;
                notifyAll();
            }
        }
    }

    public synchronized Map<String, Long> metrics() {
        return Map.of("queued", (long) pending.size(), "active", (long) (active == null ? 0 : 1), "written", written,
                "coalesced", coalesced, "failedKeys", (long) failures.size(), "maxWriteNanos", maxWriteNanos);
    }

    /**
     * Setting closing makes offer and writeNow refuse new work while the worker finishes the
     * queue; a flush failure is rethrown only after the worker has been joined for up to 30
     * seconds.
     */
    @Override
    public void close() throws IOException {
        IOException failure;
        synchronized (this) {
            closing = true;
            notifyAll();
            failure = null;
        }
        try {
            flush();
        } catch (IOException e) {
            failure = e;
        }
        try {
            worker.join(30_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Checkpoint shutdown interrupted", e);
        }
        if (worker.isAlive()) {
            throw new IOException("Checkpoint worker did not close");
        }
        if (failure != null) {
            throw failure;
        }
    }
}
