/*
 * Appends one JSON object per line to the file named by a system property. Each object holds
 * Minecraft tick timing, coordinator task health, heap trend and GC totals. maybeWrite applies a
 * per-server tick cadence, builds the line on the calling thread and hands only the append to a
 * virtual thread. initialize registers stop hooks: the first waits for any in-flight append and
 * writes a final sample, the second drops the server's state. STATES and the cadence fields are
 * read and changed under the class lock.
 */
package dev.braritec.rpg.runtime;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import dev.braritec.rpg.BraritecRpgMod;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

/** Dedicated JSON-lines operational telemetry writer. */
public final class RpgOperationalMetricsWriter {
    public static final String PATH_PROPERTY = "braritec.rpg.operationalMetrics";
    public static final String INTERVAL_PROPERTY = "braritec.rpg.operationalMetricsIntervalTicks";
    public static final int DEFAULT_INTERVAL_TICKS = 240;
    private static final Gson GSON = new Gson();
    /**
     * Keyed by server identity, one State each. The map is not thread-safe, so every access here
     * holds the class lock.
     */
    private static final Map<MinecraftServer, State> STATES = new IdentityHashMap<>();
    private static boolean initialized;

    private RpgOperationalMetricsWriter() {
    }

    /**
     * Repeat calls do nothing, so the hooks are registered once. Without this call, no final
     * sample is written and states are never removed.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerLifecycleEvents.SERVER_STOPPING.register(RpgOperationalMetricsWriter::writeFinal);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            synchronized (RpgOperationalMetricsWriter.class) {
                STATES.remove(server);
            }
        });
    }

    public static void maybeWrite(MinecraftServer server) {
        // Read on every call, so setting or clearing the property takes effect on the next call.
        Path path = configuredPath();
        if (path == null) {
            return;
        }
        // The interval is clamped to 20..12_000 ticks, so 5 becomes 20. A missing or unparsable
        // property yields 240.
        int interval = Math.clamp(Integer.getInteger(INTERVAL_PROPERTY, DEFAULT_INTERVAL_TICKS), 20, 12_000);
        synchronized (RpgOperationalMetricsWriter.class) {
            State state = STATES.computeIfAbsent(server, ignored -> new State());
            // A new State has nextTick 0, so the first call for a server writes at once.
            if (server.getTickCount() < state.nextTick) {
                return;
            }
            // The next slot is counted from the current tick: at tick 1000 with interval 240, the
            // next write is at 1240.
            state.nextTick = server.getTickCount() + interval;
            // A virtual thread removes file I/O from the server thread while the
            // bounded cadence and skip-on-backpressure rule prevent unbounded queues.
            if (state.writer != null && state.writer.isAlive()) {
                // The sample is skipped, not queued, and nextTick has already advanced, so the
                // next attempt comes one full interval later.
                state.droppedWrites++;
                return;
            }
            String line = snapshot(server, state, false);
            state.writer = Thread.startVirtualThread(() -> append(path, line, state));
        }
    }

    /**
     * Runs on SERVER_STOPPING. It waits up to 5 s for an in-flight append, then writes the final
     * line on the calling thread.
     */
    private static void writeFinal(MinecraftServer server) {
        Path path = configuredPath();
        if (path == null) {
            return;
        }
        State state;
        Thread active;
        synchronized (RpgOperationalMetricsWriter.class) {
            // A server that never wrote still gets a final line, numbered sample 1.
            state = STATES.computeIfAbsent(server, ignored -> new State());
            active = state.writer;
        }
        if (active != null && active.isAlive()) {
            try {
                active.join(5_000L);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag; the final line is still written.
                Thread.currentThread().interrupt();
            }
        }
        append(path, snapshot(server, state, true), state);
    }

    /**
     * Each call increments state.samples, so skipped calls do not use up sample numbers.
     */
    static String snapshot(MinecraftServer server, State state, boolean finalSample) {
        RpgServerTickCoordinator.TaskMetrics coordinator = RpgServerTickCoordinator.coordinatorDiagnostics(server);
        RpgServerTickCoordinator.MemoryMetrics memory = RpgServerTickCoordinator.memoryDiagnostics(server);
        List<RpgServerTickCoordinator.TaskMetrics> tasks = RpgServerTickCoordinator.diagnostics(server);
        ServerTickMetrics serverTicks = ServerTickMetrics.from(
                server.getAverageTickTimeNanos(), server.getTickTimesNanos());
        long failures = tasks.stream().mapToLong(RpgServerTickCoordinator.TaskMetrics::failures).sum();
        long slowRuns = tasks.stream().mapToLong(RpgServerTickCoordinator.TaskMetrics::slowRuns).sum();
        // GC counts and times are cumulative since JVM start, summed over all collectors.
        long gcCollections = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(RpgOperationalMetricsWriter::nonNegativeCollections).sum();
        long gcMillis = ManagementFactory.getGarbageCollectorMXBeans().stream()
                .mapToLong(RpgOperationalMetricsWriter::nonNegativeCollectionMillis).sum();

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.addProperty("capturedAtUtc", Instant.now().toString());
        // Pre-increment, so the first line has sample 1.
        root.addProperty("sample", ++state.samples);
        root.addProperty("finalSample", finalSample);
        root.addProperty("serverTicks", server.getTickCount());
        root.addProperty("onlinePlayers", server.getPlayerCount());
        root.addProperty("registeredTasks", tasks.size());
        root.addProperty("taskFailures", failures);
        root.addProperty("taskSlowRuns", slowRuns);
        root.addProperty("droppedWrites", state.droppedWrites);
        root.addProperty("writeFailures", state.writeFailures.get());
        root.add("wholeServerTickCampaign", WholeServerTickRecorder.snapshot(server));
        root.addProperty("gcCollections", gcCollections);
        root.addProperty("gcCollectionMillis", gcMillis);
        root.add("minecraftTick", serverTick(serverTicks));
        root.add("coordinator", coordinator(coordinator));
        root.add("memory", memory(memory));
        // Gson writes a single compact line, and the newline completes one JSON-lines record.
        return GSON.toJson(root) + "\n";
    }

    private static JsonObject serverTick(ServerTickMetrics metric) {
        JsonObject json = new JsonObject();
        json.addProperty("samples", metric.samples());
        json.addProperty("averageMillis", metric.averageMillis());
        json.addProperty("p50Millis", metric.p50Millis());
        json.addProperty("p95Millis", metric.p95Millis());
        json.addProperty("p99Millis", metric.p99Millis());
        json.addProperty("maximumMillis", metric.maximumMillis());
        json.addProperty("estimatedTps", metric.estimatedTps());
        return json;
    }

    private static JsonObject coordinator(RpgServerTickCoordinator.TaskMetrics metric) {
        JsonObject json = new JsonObject();
        json.addProperty("samples", metric.percentileSamples());
        json.addProperty("p50Millis", metric.p50Millis());
        json.addProperty("p95Millis", metric.p95Millis());
        json.addProperty("p99Millis", metric.p99Millis());
        json.addProperty("recentP99Millis", metric.recentP99Millis());
        return json;
    }

    private static JsonObject memory(RpgServerTickCoordinator.MemoryMetrics metric) {
        JsonObject json = new JsonObject();
        json.addProperty("samples", metric.samples());
        json.addProperty("latestUsedMiB", metric.latestUsedMiB());
        json.addProperty("maximumUsedMiB", metric.maximumUsedMiB());
        json.addProperty("maximumHeapMiB", metric.maximumHeapMiB());
        json.addProperty("lateMedianHeapUsePercent", metric.lateMedianHeapUsePercent());
        json.addProperty("retainedGrowthMiB", metric.retainedGrowthMiB());
        json.addProperty("growthPerHourMiB", metric.growthPerHourMiB());
        return json;
    }

    /** GC MXBeans may report an unavailable counter as -1, which is not evidence of zero collections. */
    private static long nonNegativeCollections(GarbageCollectorMXBean collector) {
        return Math.max(0L, collector.getCollectionCount());
    }

    private static long nonNegativeCollectionMillis(GarbageCollectorMXBean collector) {
        // Same unavailable-counter rule as above, applied to accumulated collection time.
        return Math.max(0L, collector.getCollectionTime());
    }

    /** An unset or blank property disables operational metrics: no file is written and no sample taken. */
    private static Path configuredPath() {
        String configured = System.getProperty(PATH_PROPERTY, "").trim();
        // Relative paths resolve against the process working directory.
        return configured.isEmpty() ? null : Path.of(configured).toAbsolutePath().normalize();
    }

    private static void append(Path path, String line, State state) {
        try {
            Path parent = path.getParent();
            // A path with no parent, such as a bare root, skips directory creation.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // CREATE with APPEND makes the file if missing and never truncates earlier lines.
            Files.writeString(path, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (IOException | RuntimeException exception) {
            // Atomic because appends run on virtual threads outside the class lock.
            state.writeFailures.incrementAndGet();
            BraritecRpgMod.LOGGER.error("No se pudo escribir telemetria operacional RPG", exception);
        }
    }

    /**
     * Per-server cadence, counters and the last started append thread.
     */
    static final class State {
        private long nextTick;
        private long samples;
        private long droppedWrites;
        private final AtomicLong writeFailures = new AtomicLong();
        /**
         * The most recent append thread. While it is alive, new samples are dropped.
         */
        private Thread writer;
    }
}
