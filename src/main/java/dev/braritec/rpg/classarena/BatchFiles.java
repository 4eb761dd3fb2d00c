/*
 * Buffers the latest bytes for each file path and writes them on one background daemon thread
 * through ArenaFiles.atomic. Callers stage data, then flush to start a drain, or barrier to wait
 * until everything staged has been written; close does a final barrier. Once any write fails the
 * failure is sticky: every later check, stage, flush and barrier throws, while the unwritten
 * records stay queued.
 */
package dev.braritec.rpg.classarena;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class BatchFiles implements AutoCloseable {

    /**
     * Insertion-ordered, one entry per path; staging a path again replaces its bytes but keeps its
     * original place.
     */
    private final Map<Path, byte[]> dirty = new LinkedHashMap<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Forest-routine-saves");
        t.setDaemon(true);
        return t;
    });
    private volatile IOException failure;
    private volatile boolean closed;
    private boolean closing;
    /**
     * True while a drain task is queued or running, so flush never submits a second one.
     */
    private boolean scheduled;
    /**
     * Counts bytes held in dirty only; drain resets it to zero when it takes a batch.
     */
    private long stagedBytes;

    public synchronized void stage(Path path, byte[] bytes) throws IOException {
        check();
        if (closed || closing) {
            throw new IOException("Persistence writer is closed");
        }
        byte[] previous = dirty.get(path);
        // Size after replacing any previous entry: with 10 MiB staged and a 2 MiB entry replaced
        // by 3 MiB, total is 11 MiB. Limits are 16 MiB per file, 32 MiB overall and 4096 distinct
        // paths.
        long total = stagedBytes - (previous == null ? 0 : previous.length) + bytes.length;
        if (bytes.length > 16777216 || total > 33554432L
                || previous == null && dirty.size() >= 4096) {
            throw new IOException("Routine persistence buffer bound exceeded");
        }
        // Copies the array so later changes by the caller cannot alter what gets written.
        dirty.put(path, bytes.clone());
        stagedBytes = total;
    }

    public synchronized int pending() {
        return dirty.size();
    }

    public void check() throws IOException {
        if (failure != null) {
            throw new IOException("Routine persistence failed; records retained", failure);
        }
    }

    public synchronized void flush() throws IOException {
        check();
        if (dirty.isEmpty() || scheduled) {
            return;
        }
        scheduled = true;
        worker.submit(this::drain);
    }

    /**
     * Repeats until dirty is empty, taking each batch under the lock but writing outside it, so
     * stage can keep filling dirty while a batch is written.
     */
    private void drain() {
        while (true) {
            Map<Path, byte[]> batch;
            synchronized (this) {
                if (dirty.isEmpty()) {
                    scheduled = false;
                    return;
                }
                batch = new LinkedHashMap<>(dirty);
                dirty.clear();
                stagedBytes = 0;
            }
            Map<Path, byte[]> remaining = new LinkedHashMap<>(batch);
            try {
                for (Map.Entry<Path, byte[]> entry : batch.entrySet()) {
                    ArenaFiles.atomic(entry.getKey(), entry.getValue());
                    // Entries leave remaining only once written, so on failure it holds the failed
                    // entry and everything after it.
                    remaining.remove(entry.getKey());
                }
            } catch (IOException | RuntimeException error) {
                synchronized (this) {
                    failure = error instanceof IOException io ? io : new IOException(error);
                    // Requeue unwritten entries unless newer data was staged meanwhile
                    remaining.forEach((path, bytes) -> {
                        if (!dirty.containsKey(path)) {
                            dirty.put(path, bytes);
                            stagedBytes += bytes.length;
                        }
                    });
                    scheduled = false;
                }
                return;
            }
        }
    }

    public void barrier() throws IOException {
        check();
        if (closed) {
            return;
        }
        flush();
        try {
            // The worker runs tasks in order on one thread, so this empty task completes only
            // after the drain submitted before it; the second check then reports any failure from
            // that drain.
            worker.submit(() -> {
            }).get(30, TimeUnit.SECONDS);
            check();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException | TimeoutException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            if (closed) {
                check();
                return;
            }
            // Set before barrier so stage rejects new data while the final drain runs; closed
            // follows in finally even if the barrier throws.
            closing = true;
        }
        try {
            barrier();
        } finally {
            closed = true;
            worker.shutdown();
        }
    }
}
