/*
 * Writes one match's events as newline-delimited JSON rows. Each row carries a sequence number,
 * the previous row's hash and its own hash, so a broken or edited chain can be detected. Rows are
 * built and hashed under the object's lock on the calling thread. The byte writes then go to a
 * single background writer. A writer error is stored and reported by the next call, not by the
 * call that queued the work. The constructor writes the opening row and waits for it. Close drains
 * the queue, forces the file to disk and closes it.
 */
package dev.braritec.rpg.classarena;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Tamper-evident, bounded, asynchronous append-only match log. */
public final class ArenaCombatLog implements AutoCloseable {
    /**
     * Shared by event and recovered so hashed and written text use the same settings; with HTML
     * escaping off, characters such as < and = are written literally rather than as unicode
     * escapes.
     */
    public static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private final FileChannel file;
    private final UUID match;
    private long sequence;
    private long bytes;
    /**
     * Hash of the last queued row; each new row copies it into previousHash, so row n's
     * previousHash equals row n-1's hash.
     */
    private String previous = "0".repeat(64);
    private boolean closed;
    private java.util.concurrent.CompletableFuture<Void> closing;
    /**
     * First error raised on the writer thread; it is never cleared, later queued tasks skip their
     * work, and every caller-side check throws with it as the cause.
     */
    private volatile IOException failure;
    /**
     * One thread and a FIFO queue keep writes in submission order; the queue holds 256 tasks, and
     * when it is full the task is rejected rather than blocking the caller.
     */
    private final ThreadPoolExecutor writer = new ThreadPoolExecutor(1, 1, 0, java.util.concurrent.TimeUnit.SECONDS, new java.util.concurrent.ArrayBlockingQueue<Runnable>(256), Thread.ofVirtual().name("Forest-combat-log-", 0).factory(), new ThreadPoolExecutor.AbortPolicy());

    public ArenaCombatLog(MinecraftServer server, UUID match, JsonObject start) throws IOException {
        this(server.getWorldPath(LevelResource.ROOT).resolve("class-arena/combatlog"), match, start, server.getTickCount());
    }

    ArenaCombatLog(Path directory, UUID match, JsonObject start, long tick) throws IOException {
        this.match = match;
        Files.createDirectories(directory);
        // CREATE_NEW makes opening fail if a log for this match id already exists, so an earlier
        // log is never appended to or overwritten.
        file = FileChannel.open(directory.resolve(match + ".jsonl"), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
        try {
            event("match_created", tick, start);
            flush();
            barrier();
        } catch (IOException | RuntimeException e) {
            writer.shutdownNow();
            try { file.close(); } catch (IOException close) { e.addSuppressed(close); }
            throw e;
        }
    }

    public synchronized void event(String type, long tick, JsonObject data) throws IOException {
        if (closed) throw new IOException("Combat log closed");
        checkWriter();
        // Limits are 50,000 rows and 32 MiB (33554432 bytes); sequence >= 50000 means rows 0 to
        // 49999 are already queued.
        if (sequence >= 50000L || bytes > 33554432L) {
            throw new IOException("Combat log bound exceeded");
        }
        JsonObject row = new JsonObject();
        row.addProperty("schema", 1);
        row.addProperty("match", match.toString());
        row.addProperty("sequence", sequence);
        row.addProperty("utc", Instant.now().toString());
        row.addProperty("tick", tick);
        row.addProperty("event", type);
        row.add("data", data);
        row.addProperty("previousHash", previous);
        // The hash covers the row serialized without its hash property; the hash is then added and
        // the row serialized again, so checking a row means removing hash and reserializing the
        // rest the same way.
        String next = ArenaFiles.sha(JSON.toJson(row).getBytes(StandardCharsets.UTF_8));
        row.addProperty("hash", next);
        byte[] encoded = (JSON.toJson(row) + "\n").getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        if (bytes + encoded.length > 33554432L) throw new IOException("Combat log byte bound exceeded");
        // FileChannel.write may write only part of the buffer, hence the loop. Counters and the
        // previous hash advance only after the queue accepts the task, so a rejected row leaves
        // the chain unchanged; a later disk error shows only on a following call.
        submit(() -> { while (buffer.hasRemaining()) file.write(buffer); });
        sequence++;
        previous = next;
        bytes += encoded.length;
    }

    public synchronized void flush() throws IOException {
        checkWriter();
        if (!closed) submit(() -> file.force(false));
    }

    private void checkWriter() throws IOException {
        if (failure != null) throw new IOException("Combat log writer failed", failure);
    }

    @FunctionalInterface
    private interface IOAction { void run() throws IOException; }

    private void submit(IOAction action) throws IOException {
        checkWriter();
        try {
            writer.execute(() -> {
                if (failure != null) return;
                try { action.run(); } catch (IOException | RuntimeException ex) { failure = ex instanceof IOException io ? io : new IOException(ex); }
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            throw new IOException("Combat log queue is full or closed", e);
        }
    }

    private void barrier() throws IOException {
        try {
            // Tasks run one at a time in order, so when this empty task finishes every earlier
            // task has finished; checkWriter then surfaces any stored failure. Waiting is capped
            // at 30 seconds.
            writer.submit(() -> {}).get(30, java.util.concurrent.TimeUnit.SECONDS);
            checkWriter();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException | java.util.concurrent.RejectedExecutionException e) {
            throw new IOException(e);
        }
    }

    /** Writes a recovery marker for an existing JSONL log that does not have one yet. */
    public static void recovered(MinecraftServer server, UUID match) throws IOException {
        Path dir = server.getWorldPath(LevelResource.ROOT).resolve("class-arena/combatlog");
        Path source = dir.resolve(match + ".jsonl");
        Path marker = dir.resolve(match + ".recovery.json");
        // Runs at most once per match: an existing marker or a missing source log means nothing is
        // written, and logs over 64 MiB are refused before being read whole into memory.
        if (Files.isRegularFile(source) && !Files.exists(marker)) {
            if (Files.size(source) > 67108864L) throw new IOException("Interrupted combatlog exceeds recovery bound");
            byte[] bytes = Files.readAllBytes(source);
            // The marker stores the digest ArenaFiles.sha gives for the source bytes and flags the
            // match as not valid for win rates.
            ArenaFiles.atomic(marker, JSON.toJson(fields("schema", 1, "match", match.toString(), "reason", "SERVER_RESTART", "sourceSha256", ArenaFiles.sha(bytes), "utc", Instant.now().toString(), "validForWinRate", false)).getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override public synchronized void close() throws IOException {
        // A repeated close waits on the same completion instead of queueing a second shutdown.
        if (closed) { awaitClose(); return; }
        closed = true;
        closing = new java.util.concurrent.CompletableFuture<>();
        try {
            // Queued behind all pending writes, so it runs only after they do; the channel is
            // closed even after a stored failure or force error, with a close error attached as
            // suppressed to any earlier one.
            writer.execute(() -> {
                Exception error = null;
                try {
                    checkWriter();
                    file.force(true);
                } catch (Exception ex) {
                    error = ex;
                } finally {
                    try {
                        file.close();
                    } catch (IOException closeError) {
                        if (error == null) error = closeError; else error.addSuppressed(closeError);
                    }
                }
                if (error == null) closing.complete(null); else closing.completeExceptionally(error);
            });
        } catch (java.util.concurrent.RejectedExecutionException e) {
            // With the queue full, the log is marked open again so close can be called again once
            // the queue drains.
            closed = false;
            throw new IOException("Combat log shutdown queue is full; retry after it drains", e);
        }
        writer.shutdown();
        awaitClose();
    }

    private void awaitClose() throws IOException {
        try {
            closing.get(30, java.util.concurrent.TimeUnit.SECONDS);
            checkWriter();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (java.util.concurrent.ExecutionException | java.util.concurrent.TimeoutException e) {
            throw new IOException(e);
        }
    }

    public static JsonObject fields(Object... values) {
        JsonObject out = new JsonObject();
        // Arguments are key/value pairs converted by Gson, e.g. fields("schema", 1, "reason", "X")
        // gives {"schema":1,"reason":"X"}; an odd count throws ArrayIndexOutOfBoundsException at
        // the last key.
        for (int i = 0; i < values.length; i += 2) out.add(String.valueOf(values[i]), JSON.toJsonTree(values[i + 1]));
        return out;
    }
}
