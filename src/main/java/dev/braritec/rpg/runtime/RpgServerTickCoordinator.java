/*
 * Times every registered RPG server-tick task and each coordinator pass as a whole, with separate
 * counters per running server and per task id, and samples heap use. initialize hooks tick into
 * the end of every server tick and drops a server's state when it stops. register adds tasks,
 * which run in registration order whenever the tick count is a multiple of their interval. Each
 * duration goes through record into MutableMetrics, which splits warmup runs from steady runs and
 * decides when a slow-run warning may be logged. The diagnostics methods build immutable snapshots
 * under the same class lock.
 */
package dev.braritec.rpg.runtime;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;

/**
 * Single measured entry point for RPG server-tick work.
 */
public final class RpgServerTickCoordinator {
    /**
     * Ticks below 200 are warmup: they count in the run totals and the warmup maximum, but not in
     * steady statistics, budget counts or warnings.
     */
    public static final int WARMUP_TICKS = 200;
    public static final int PERCENTILE_WINDOW = 4096;
    public static final int MEMORY_SAMPLE_INTERVAL_TICKS = 20;
    /**
     * At one sample every 20 ticks, 28,800 samples span 576,000 server ticks.
     */
    public static final int MEMORY_TREND_WINDOW = 28_800;
    // A budget is a performance objective, not a watchdog that interrupts work.
    public static final long BUDGET_NANOS = 5_000_000L;
    /**
     * Runs at or above this count as slow and may log a warning; runs between BUDGET_NANOS and
     * this only count as budget-exceeded.
     */
    public static final long SLOW_NANOS = 10_000_000L;
    /**
     * 1,200 ticks must pass between two warnings for the same metrics entry.
     */
    private static final long WARNING_COOLDOWN_TICKS = 20L * 60L;

    /**
     * Insertion order sets both execution order and diagnostics order; only touched under the
     * class lock.
     */
    private static final Map<String, TickTask> TASKS = new LinkedHashMap<>();
    /**
     * Copy-on-write view of TASKS that tick reads without locking; volatile so a list replaced by
     * register is seen by the tick thread.
     */
    private static volatile List<TickTask> taskSnapshot = List.of();
    /**
     * Keyed by server identity, then task id; entries are created on a task's first run and
     * removed on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, Map<String, MutableMetrics>> METRICS = new IdentityHashMap<>();
    private static final Map<MinecraftServer, MutableMetrics> COORDINATOR_METRICS = new IdentityHashMap<>();
    private static final Map<MinecraftServer, MutableMemoryMetrics> MEMORY_METRICS = new IdentityHashMap<>();
    private static boolean initialized;

    private RpgServerTickCoordinator() {}

    /**
     * The flag makes repeated calls register the event listeners only once.
     */
    public static synchronized void initialize() {
        if (!initialized) {
            initialized = true;
            RpgOperationalMetricsWriter.initialize();
            ServerTickEvents.END_SERVER_TICK.register(RpgServerTickCoordinator::tick);
            ServerLifecycleEvents.SERVER_STOPPING.register(RpgPerformanceReportWriter::writeIfConfigured);
            // Clearing here means a later server instance in the same process starts with empty
            // metrics rather than an old session's counts.
            ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
                synchronized (RpgServerTickCoordinator.class) {
                    METRICS.remove(server);
                    COORDINATOR_METRICS.remove(server);
                    MEMORY_METRICS.remove(server);
                }
            });
        }
    }

    public static synchronized void register(String id, int intervalTicks, Consumer<MinecraftServer> action) {
        // Ids are trimmed, so "quest" and " quest " name the same task and the second registration
        // fails as a duplicate.
        final String normalized = Objects.requireNonNull(id, "id").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException("Tick task id cannot be blank");
        }
        if (intervalTicks < 1) {
            throw new IllegalArgumentException("Tick interval must be positive");
        }

        // putIfAbsent keeps the first registration; a duplicate leaves TASKS unchanged and throws
        // instead of replacing the action.
        final TickTask previous = TASKS.putIfAbsent(normalized,
                new TickTask(normalized, intervalTicks, Objects.requireNonNull(action, "action")));
        if (previous != null) {
            throw new IllegalStateException("Duplicate RPG tick task: " + normalized);
        }
        // Rebuilt after each successful add; a tick already iterating the old list is unaffected.
        taskSnapshot = List.copyOf(TASKS.values());
    }

    /** Immutable metrics by {@link #TASKS registration order}. */
    public static synchronized List<TaskMetrics> diagnostics(MinecraftServer server) {
        // A server that never ticked, or whose state was cleared, has no map, so every task
        // reports zeroed metrics.
        final Map<String, MutableMetrics> serverMetrics = METRICS.getOrDefault(server, Map.of());
        final List<TaskMetrics> result = new ArrayList<>(TASKS.size());
        for (final TickTask task : TASKS.values()) {
            final MutableMetrics metrics = serverMetrics.get(task.id());
            result.add(metrics == null ? TaskMetrics.empty(task.id(), task.intervalTicks()) : metrics.snapshot(task));
        }
        return List.copyOf(result);
    }

    /** Aggregate time of each coordinator pass over all due tasks. */
    public static synchronized TaskMetrics coordinatorDiagnostics(MinecraftServer server) {
        final MutableMetrics metrics = COORDINATOR_METRICS.get(server);
        return metrics == null ? TaskMetrics.empty("coordinator_total", 1)
                : metrics.snapshot(new TickTask("coordinator_total", 1, ignored -> {}));
    }

    /** Java heap snapshots taken once per twenty server ticks. */
    public static synchronized MemoryMetrics memoryDiagnostics(MinecraftServer server) {
        final MutableMemoryMetrics metrics = MEMORY_METRICS.get(server);
        return metrics == null ? MemoryMetrics.empty() : metrics.snapshot();
    }

    public static synchronized int registeredTaskCount() {
        return TASKS.size();
    }

    private static void tick(MinecraftServer server) {
        final long coordinatorStarted = System.nanoTime();
        // Read an immutable snapshot so the tick thread never waits on registration.
        final List<TickTask> tasks = taskSnapshot;
        try {
            for (final TickTask task : tasks) {
                // floorMod keeps the remainder non-negative; tick 0 is due for every task, and
                // interval 20 runs on ticks 0, 20, 40 and so on.
                if (Math.floorMod(server.getTickCount(), task.intervalTicks()) != 0) continue;

                final long started = System.nanoTime();
                Throwable failure = null;
                try {
                    // If this throws, the run is recorded as a failure and the exception leaves
                    // tick, so later tasks skip this tick while the outer finally still records
                    // the pass.
                    task.action().accept(server);
                } catch (RuntimeException | Error throwable) {
                    failure = throwable;
                    throw throwable;
                } finally {
                    // Clamped at zero so a negative difference never reaches the counters.
                    final long elapsed = Math.max(0L, System.nanoTime() - started);
                    // The lock is taken only for bookkeeping after the task returns, so task code
                    // never runs while holding the class lock.
                    final boolean warn = record(server, task.id(), elapsed, failure != null, server.getTickCount());
                    if (warn) {
                        BraritecRpgMod.LOGGER.warn(
                                "Tick RPG lento: {} uso {} ms",
                                task.id(),
                                elapsed / 1_000_000.0D);
                    }
                }
            }
        } finally {
            // Covers the whole loop, including a task that threw, so the pass time always includes
            // every task that ran this tick.
            final long elapsed = Math.max(0L, System.nanoTime() - coordinatorStarted);
            recordCoordinator(server, elapsed, server.getTickCount());
            // Sampled after the pass time was measured, so heap reading does not inflate it.
            if (Math.floorMod(server.getTickCount(), MEMORY_SAMPLE_INTERVAL_TICKS) == 0) {
                recordMemory(server, server.getTickCount());
            }
            RpgOperationalMetricsWriter.maybeWrite(server);
        }
    }

    private static synchronized boolean record(
            MinecraftServer server,
            String id,
            long elapsed,
            boolean failed,
            long tick) {
        final MutableMetrics metrics = METRICS
                .computeIfAbsent(server, ignored -> new LinkedHashMap<>())
                .computeIfAbsent(id, ignored -> new MutableMetrics());
        // Warmup is judged by server tick count, not this task's own runs, so a task with interval
        // 100 has only its runs at ticks 0 and 100 in warmup.
        return metrics.record(elapsed, failed, tick < WARMUP_TICKS, tick);
    }

    private static synchronized void recordCoordinator(MinecraftServer server, long elapsed, long tick) {
        COORDINATOR_METRICS
                .computeIfAbsent(server, ignored -> new MutableMetrics())
                .record(elapsed, false, tick < WARMUP_TICKS, tick);
    }

    private static synchronized void recordMemory(MinecraftServer server, long tick) {
        final Runtime runtime = Runtime.getRuntime();
        // Total minus free at sample time, so it includes garbage not yet collected.
        final long used = Math.max(0L, runtime.totalMemory() - runtime.freeMemory());
        MEMORY_METRICS
                .computeIfAbsent(server, ignored -> new MutableMemoryMetrics())
                .record(used, runtime.maxMemory(), tick < WARMUP_TICKS);
    }

    /**
     * Callers pass non-negative values only, so only the upper bound is checked; a sum past
     * Long.MAX_VALUE stays there instead of wrapping negative.
     */
    private static long saturatedAdd(long left, long right) {
        return left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
    }

    private record TickTask(String id, int intervalTicks, Consumer<MinecraftServer> action) {}

    /**
     * Accumulators for one task, or the coordinator pass, on one server; changed only by the
     * synchronized record methods and read by snapshot under the same lock.
     */
    private static final class MutableMetrics {
        private long runs;
        private long totalNanos;
        private long maxNanos;
        private long failures;
        private long warmupRuns;
        private long warmupMaxNanos;
        private long steadyRuns;
        private long steadyTotalNanos;
        private long steadyMaxNanos;
        private long budgetExceededRuns;
        private long slowRuns;
        /**
         * Long.MIN_VALUE means never warned, so the first slow steady run always warns.
         */
        private long lastWarningTick = Long.MIN_VALUE;
        private final DurationHistogram steadyHistogram = new DurationHistogram();
        private final RollingDurationWindow steadyWindow = new RollingDurationWindow(PERCENTILE_WINDOW);

        private MutableMetrics() {}

        private boolean record(long elapsed, boolean failed, boolean warmup, long tick) {
            runs++;
            totalNanos = saturatedAdd(totalNanos, elapsed);
            maxNanos = Math.max(maxNanos, elapsed);
            if (failed) failures++;

            // The first startup ticks include first-use costs unrelated to steady play.
            // They remain visible as cold startup, but do not trigger or dominate the alert.
            if (warmup) {
                warmupRuns++;
                warmupMaxNanos = Math.max(warmupMaxNanos, elapsed);
                return false;
            }

            steadyRuns++;
            steadyTotalNanos = saturatedAdd(steadyTotalNanos, elapsed);
            steadyMaxNanos = Math.max(steadyMaxNanos, elapsed);
            steadyHistogram.add(elapsed);
            steadyWindow.add(elapsed);
            // Example: 7 ms counts against the 5 ms budget but returns false on the next line; 12
            // ms counts as both and goes on to the cooldown check.
            if (elapsed >= BUDGET_NANOS) budgetExceededRuns++;
            if (elapsed < SLOW_NANOS) return false;

            slowRuns++;
            // A warning at tick 5000 suppresses slow runs at 5600, and a slow run at 6200 or later
            // warns again; suppressed runs still count in slowRuns.
            if (lastWarningTick != Long.MIN_VALUE
                    && tick - lastWarningTick < WARNING_COOLDOWN_TICKS) return false;

            lastWarningTick = tick;
            return true;
        }

        /**
         * Both percentile sources hold steady runs only: the histogram covers all of them, the
         * window the latest PERCENTILE_WINDOW.
         */
        private TaskMetrics snapshot(TickTask task) {
            return new TaskMetrics(
                    task.id(),
                    task.intervalTicks(),
                    runs,
                    totalNanos,
                    maxNanos,
                    failures,
                    warmupRuns,
                    warmupMaxNanos,
                    steadyRuns,
                    steadyTotalNanos,
                    steadyMaxNanos,
                    steadyHistogram.samples(),
                    steadyHistogram.percentile(0.50D),
                    steadyHistogram.percentile(0.95D),
                    steadyHistogram.percentile(0.99D),
                    steadyWindow.size(),
                    steadyWindow.percentile(0.99D),
                    budgetExceededRuns,
                    slowRuns);
        }
    }

    private static final class MutableMemoryMetrics {
        private long samples;
        /**
         * -1 means no steady sample yet; the first steady sample replaces it once.
         */
        private long firstSteadyUsedBytes = -1L;
        private long latestUsedBytes;
        private long maximumUsedBytes;
        private long maximumHeapBytes;
        private final MemoryTrendWindow trend = new MemoryTrendWindow(MEMORY_TREND_WINDOW);

        private MutableMemoryMetrics() {}

        /**
         * Latest and both maximums include warmup samples; the first steady value, the trend and
         * the sample count take steady ones only.
         */
        private void record(long usedBytes, long maxBytes, boolean warmup) {
            latestUsedBytes = usedBytes;
            maximumUsedBytes = Math.max(maximumUsedBytes, usedBytes);
            maximumHeapBytes = Math.max(maximumHeapBytes, maxBytes);
            if (warmup) return;
            if (firstSteadyUsedBytes < 0L) firstSteadyUsedBytes = usedBytes;
            trend.add(usedBytes);
            samples++;
        }

        private MemoryMetrics snapshot() {
            // Before any steady sample the -1 reads as 0, so positive growth then equals the
            // latest used bytes.
            final long first = Math.max(0L, firstSteadyUsedBytes);
            final MemoryTrendWindow.Summary summary = trend.summary(1.0D);
            return new MemoryMetrics(
                    samples,
                    first,
                    latestUsedBytes,
                    maximumUsedBytes,
                    maximumHeapBytes,
                    Math.max(0L, latestUsedBytes - first),
                    summary.earlyMedianBytes(),
                    summary.lateMedianBytes(),
                    summary.retainedGrowthBytes(),
                    summary.growthPerHourMiB());
        }
    }

    /**
     * Byte figures; MiB accessors divide by 1,048,576, and percent accessors give 0 with no known
     * maximum heap, e.g. 768 MiB used of 1,024 MiB is 75.0.
     */
    public record MemoryMetrics(
            long samples,
            long firstSteadyUsedBytes,
            long latestUsedBytes,
            long maximumUsedBytes,
            long maximumHeapBytes,
            long positiveGrowthBytes,
            long earlyMedianUsedBytes,
            long lateMedianUsedBytes,
            long retainedGrowthBytes,
            double growthPerHourMiB) {
        private static MemoryMetrics empty() {
            return new MemoryMetrics(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0.0D);
        }

        public double firstSteadyUsedMiB() { return firstSteadyUsedBytes / 1_048_576.0D; }
        public double latestUsedMiB() { return latestUsedBytes / 1_048_576.0D; }
        public double maximumUsedMiB() { return maximumUsedBytes / 1_048_576.0D; }
        public double maximumHeapMiB() { return maximumHeapBytes / 1_048_576.0D; }
        public double positiveGrowthMiB() { return positiveGrowthBytes / 1_048_576.0D; }
        public double earlyMedianUsedMiB() { return earlyMedianUsedBytes / 1_048_576.0D; }
        public double lateMedianUsedMiB() { return lateMedianUsedBytes / 1_048_576.0D; }
        public double retainedGrowthMiB() { return retainedGrowthBytes / 1_048_576.0D; }
        public double maximumHeapUsePercent() {
            return maximumHeapBytes == 0L ? 0.0D : maximumUsedBytes * 100.0D / maximumHeapBytes;
        }
        public double lateMedianHeapUsePercent() {
            return maximumHeapBytes == 0L ? 0.0D : lateMedianUsedBytes * 100.0D / maximumHeapBytes;
        }
        public double latestHeapUsePercent() {
            return maximumHeapBytes == 0L ? 0.0D : latestUsedBytes * 100.0D / maximumHeapBytes;
        }
    }

    /**
     * Nanosecond figures; averageMillis spans all runs including warmup, while the steady and
     * percentile fields exclude warmup.
     */
    public record TaskMetrics(
            String id,
            int intervalTicks,
            long runs,
            long totalNanos,
            long maxNanos,
            long failures,
            long warmupRuns,
            long warmupMaxNanos,
            long steadyRuns,
            long steadyTotalNanos,
            long steadyMaxNanos,
            long percentileSamples,
            long p50Nanos,
            long p95Nanos,
            long p99Nanos,
            int recentSamples,
            long recentP99Nanos,
            long budgetExceededRuns,
            long slowRuns) {
        private static TaskMetrics empty(String id, int intervalTicks) {
            return new TaskMetrics(id, intervalTicks, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0, 0L, 0L, 0L);
        }

        public double averageMillis() {
            return runs == 0L ? 0.0D : totalNanos / 1_000_000.0D / runs;
        }

        public double maximumMillis() {
            return maxNanos / 1_000_000.0D;
        }

        public double warmupMaximumMillis() {
            return warmupMaxNanos / 1_000_000.0D;
        }

        public double steadyAverageMillis() {
            return steadyRuns == 0L ? 0.0D : steadyTotalNanos / 1_000_000.0D / steadyRuns;
        }

        public double steadyMaximumMillis() {
            return steadyMaxNanos / 1_000_000.0D;
        }

        public double p50Millis() {
            return p50Nanos / 1_000_000.0D;
        }

        public double p95Millis() {
            return p95Nanos / 1_000_000.0D;
        }

        public double p99Millis() {
            return p99Nanos / 1_000_000.0D;
        }

        public double recentP99Millis() {
            return recentP99Nanos / 1_000_000.0D;
        }

        /**
         * Share of steady runs at or over the budget; 30 of 600 gives 5.0.
         */
        public double budgetExceededPercent() {
            return steadyRuns == 0L ? 0.0D : budgetExceededRuns * 100.0D / steadyRuns;
        }
    }
}
