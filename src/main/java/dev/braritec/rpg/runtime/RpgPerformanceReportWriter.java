/*
 * Gathers per-task, coordinator, vanilla tick, whole-server tick and heap metrics for a running
 * server, checks them against fixed p99 and heap limits, and writes a pretty-printed JSON verdict
 * to a path taken from a system property. writeIfConfigured resolves the path and handles all file
 * I/O and error logging. json does all the evaluation and returns text without touching disk. The
 * status field combines a sample-sufficiency gate with every budget, while the serverTick, memory
 * and metric helpers only copy record accessors into JSON objects.
 */
package dev.braritec.rpg.runtime;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.braritec.rpg.BraritecRpgMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.MinecraftServer;

/**
 * Writes the p99 performance budgets and their results as JSON when the report property is set.
 *
 * <p>Leaving the property unset skips the report entirely.
 */
public final class RpgPerformanceReportWriter {
    /**
     * The trimmed value of this system property is the output file path; a relative path resolves
     * against the working directory.
     */
    public static final String REPORT_PROPERTY = "braritec.rpg.performanceReport";

    /**
     * Applied only to tasks that have at least the minimum number of percentile samples.
     */
    private static final double TASK_P99_BUDGET_MILLIS = 5.0;
    private static final double COORDINATOR_P99_BUDGET_MILLIS = 10.0;
    /**
     * 50 ms is one tick at 20 ticks per second, the same rate used to derive elapsedGameSeconds.
     */
    private static final double SERVER_TICK_P99_BUDGET_MILLIS = 50.0;
    /**
     * Default for the braritec.rpg.performanceMinimumSamples property; json raises any smaller
     * configured value to 1.
     */
    private static final int DEFAULT_MINIMUM_SAMPLES = 1_000;
    /**
     * Compared with the late median heap use, not with the latest or peak value.
     */
    private static final double SUSTAINED_HEAP_USE_PERCENT = 92.0;
    private static final double CRITICAL_HEAP_PEAK_PERCENT = 98.0;
    /**
     * With fewer memory samples than this, the growth checks are skipped and the trend counts as
     * passed.
     */
    private static final int MINIMUM_MEMORY_TREND_SAMPLES = 1_800;
    /**
     * Percent of the maximum heap allowed as retained growth, e.g. a 4096 MiB heap gives a 1024
     * MiB limit.
     */
    private static final double MAX_RETAINED_GROWTH_HEAP_PERCENT = 25.0;
    private static final double MAX_GROWTH_PER_HOUR_MIB = 128.0;

    private RpgPerformanceReportWriter() {
    }

    /**
     * Any IOException or RuntimeException from directory creation, JSON building or writing is
     * logged and swallowed, so a report failure never reaches the caller.
     */
    public static void writeIfConfigured(MinecraftServer server) {
        String configured = System.getProperty(REPORT_PROPERTY, "").trim();
        if (configured.isEmpty()) {
            return;
        }
        // Normalizing removes dot segments, so the logged path is the one actually written.
        Path path = Path.of(configured).toAbsolutePath().normalize();
        try {
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // Files.writeString with no options creates the file or truncates an existing one, so
            // each call replaces the previous report.
            Files.writeString(path, json(server), StandardCharsets.UTF_8);
            BraritecRpgMod.LOGGER.info("Informe de rendimiento RPG escrito en {}", path);
        } catch (IOException | RuntimeException exception) {
            BraritecRpgMod.LOGGER.error("No se pudo escribir el informe de rendimiento RPG", exception);
        }
    }

    static String json(MinecraftServer server) {
        // Integer.getInteger falls back to the default when the property is missing or not a
        // number; Math.max keeps zero or negative values from disabling the sample filters below.
        int minimumSamples = Math.max(
            1,
            Integer.getInteger("braritec.rpg.performanceMinimumSamples", DEFAULT_MINIMUM_SAMPLES)
        );
        // Sorted by descending p99, so the slowest tasks come first in the tasks array.
        List<RpgServerTickCoordinator.TaskMetrics> tasks = RpgServerTickCoordinator.diagnostics(server).stream()
            .sorted(Comparator.comparingDouble(RpgServerTickCoordinator.TaskMetrics::p99Millis).reversed())
            .toList();
        RpgServerTickCoordinator.TaskMetrics coordinator = RpgServerTickCoordinator.coordinatorDiagnostics(server);
        RpgServerTickCoordinator.MemoryMetrics memory = RpgServerTickCoordinator.memoryDiagnostics(server);
        ServerTickMetrics serverTick = ServerTickMetrics.from(
            server.getAverageTickTimeNanos(),
            server.getTickTimesNanos()
        );
        JsonObject wholeTicks = WholeServerTickRecorder.snapshot(server);
        boolean wholeEnabled = WholeServerTickRecorder.enabled();
        // A snapshot without steadySamples is treated as having zero whole-server samples.
        long wholeSamples = wholeTicks.has("steadySamples")
            ? wholeTicks.get("steadySamples").getAsLong()
            : 0L;
        // This flag only gates the overall status; the individual budgets are computed regardless.
        boolean enoughSamples = WholeTickBudget.sufficient(
            coordinator.percentileSamples(),
            wholeEnabled,
            wholeSamples,
            minimumSamples
        );
        // Tasks below the sample minimum are neither judged nor failed; they are reported through
        // tasksPendingSamples.
        long evaluatedTasks = tasks.stream()
            .filter(task -> task.percentileSamples() >= minimumSamples)
            .count();
        // allMatch on an empty stream is true, so when no task has enough samples the task budget
        // passes.
        boolean taskBudgetPassed = tasks.stream()
            .filter(task -> task.percentileSamples() >= minimumSamples)
            .allMatch(task -> task.p99Millis() <= TASK_P99_BUDGET_MILLIS);
        boolean coordinatorBudgetPassed = coordinator.p99Millis() <= COORDINATOR_P99_BUDGET_MILLIS;
        // Without any server tick samples the server tick budget fails.
        boolean serverTickBudgetPassed = serverTick.samples() > 0
            && serverTick.p99Millis() <= SERVER_TICK_P99_BUDGET_MILLIS;
        // With the whole-server recorder enabled, its campaign must also meet the sample minimum,
        // have no invalid samples and keep its p99 within the tick budget; these two keys are read
        // without a presence check.
        if (wholeEnabled) {
            serverTickBudgetPassed = serverTickBudgetPassed
                && wholeSamples >= minimumSamples
                && wholeTicks.get("invalidSamples").getAsLong() == 0L
                && wholeTicks.get("p99Millis").getAsDouble() <= SERVER_TICK_P99_BUDGET_MILLIS;
        }
        // Unlike the latency check, failures count for every task whatever its sample count.
        boolean noFailures = tasks.stream().allMatch(task -> task.failures() == 0);
        boolean memoryTrendEvaluated = memory.samples() >= MINIMUM_MEMORY_TREND_SAMPLES;
        double retainedGrowthLimitMiB =
            memory.maximumHeapMiB() * MAX_RETAINED_GROWTH_HEAP_PERCENT / 100.0;
        // && binds tighter than ||, so this reads as "not evaluated, or both growth limits hold";
        // e.g. 2000 samples, 1024 MiB limit, 900 MiB retained and 150 MiB/hour fails on the hourly
        // rate.
        boolean memoryTrendPassed = !memoryTrendEvaluated
            || memory.retainedGrowthMiB() <= retainedGrowthLimitMiB
            && memory.growthPerHourMiB() <= MAX_GROWTH_PER_HOUR_MIB;
        // No memory samples at all fails the budget, and a failed trend also fails it.
        boolean memoryBudgetPassed = memory.samples() > 0
            && memory.lateMedianHeapUsePercent() <= SUSTAINED_HEAP_USE_PERCENT
            && memory.maximumHeapUsePercent() <= CRITICAL_HEAP_PEAK_PERCENT
            && memoryTrendPassed;

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 6);
        // INSUFFICIENT_SAMPLES takes precedence over any budget result; PASS requires all five
        // checks.
        root.addProperty(
            "status",
            !enoughSamples
                ? "INSUFFICIENT_SAMPLES"
                : taskBudgetPassed
                && coordinatorBudgetPassed
                && serverTickBudgetPassed
                && noFailures
                && memoryBudgetPassed
                ? "PASS"
                : "FAIL"
        );
        root.addProperty("serverTicks", server.getTickCount());
        // Ticks divided by 20, e.g. 72000 ticks gives 3600 game seconds.
        root.addProperty("elapsedGameSeconds", server.getTickCount() / 20.0D);
        // Warmup length and window capacity are written as fixed literals, not read from the
        // coordinator.
        root.addProperty("warmupTicks", 200);
        root.addProperty("rollingWindowCapacity", 4096);
        root.addProperty("minimumSteadySamples", minimumSamples);
        root.addProperty("taskP99BudgetMillis", TASK_P99_BUDGET_MILLIS);
        root.addProperty("coordinatorP99BudgetMillis", COORDINATOR_P99_BUDGET_MILLIS);
        root.addProperty("serverTickP99BudgetMillis", SERVER_TICK_P99_BUDGET_MILLIS);
        root.addProperty("serverTickBudgetPassed", serverTickBudgetPassed);
        root.addProperty("sustainedHeapUseBudgetPercent", SUSTAINED_HEAP_USE_PERCENT);
        root.addProperty("sustainedHeapUseMetric", "lateMedianHeapUsePercent");
        root.addProperty("criticalHeapPeakBudgetPercent", CRITICAL_HEAP_PEAK_PERCENT);
        root.addProperty("minimumMemoryTrendSamples", MINIMUM_MEMORY_TREND_SAMPLES);
        root.addProperty("maximumRetainedGrowthHeapPercent", MAX_RETAINED_GROWTH_HEAP_PERCENT);
        root.addProperty("retainedGrowthLimitMiB", retainedGrowthLimitMiB);
        root.addProperty("maximumGrowthPerHourMiB", MAX_GROWTH_PER_HOUR_MIB);
        root.addProperty("memoryTrendEvaluated", memoryTrendEvaluated);
        root.addProperty(
            "memoryTrendStatus",
            !memoryTrendEvaluated ? "NOT_EVALUATED" : memoryTrendPassed ? "PASS" : "FAIL"
        );
        root.addProperty("memoryTrendPassed", memoryTrendPassed);
        root.addProperty("enoughSamples", enoughSamples);
        root.addProperty("evaluatedTasks", evaluatedTasks);
        // int minus long yields a long, the count of tasks still below the sample minimum.
        root.addProperty("tasksPendingSamples", tasks.size() - evaluatedTasks);
        root.add("coordinator", metric(coordinator));
        root.add("minecraftTick", serverTick(serverTick));
        // The recorder snapshot is embedded unchanged.
        root.add("wholeServerTickCampaign", wholeTicks);
        root.add("memory", memory(memory));
        JsonArray taskArray = new JsonArray();
        tasks.forEach(task -> taskArray.add(metric(task)));
        root.add("tasks", taskArray);
        // The trailing newline ends the file with a line break.
        return new GsonBuilder().setPrettyPrinting().create().toJson(root) + '\n';
    }

    /**
     * Copies the vanilla tick statistics one-to-one under their accessor names.
     */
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

    /**
     * Copies the memory statistics; the pass or fail decisions stay in json.
     */
    private static JsonObject memory(RpgServerTickCoordinator.MemoryMetrics metric) {
        JsonObject json = new JsonObject();
        json.addProperty("samples", metric.samples());
        json.addProperty("firstSteadyUsedMiB", metric.firstSteadyUsedMiB());
        json.addProperty("latestUsedMiB", metric.latestUsedMiB());
        json.addProperty("maximumUsedMiB", metric.maximumUsedMiB());
        json.addProperty("maximumHeapMiB", metric.maximumHeapMiB());
        json.addProperty("positiveGrowthMiB", metric.positiveGrowthMiB());
        json.addProperty("earlyMedianUsedMiB", metric.earlyMedianUsedMiB());
        json.addProperty("lateMedianUsedMiB", metric.lateMedianUsedMiB());
        json.addProperty("retainedGrowthMiB", metric.retainedGrowthMiB());
        json.addProperty("growthPerHourMiB", metric.growthPerHourMiB());
        json.addProperty("lateMedianHeapUsePercent", metric.lateMedianHeapUsePercent());
        json.addProperty("latestHeapUsePercent", metric.latestHeapUsePercent());
        json.addProperty("maximumHeapUsePercent", metric.maximumHeapUsePercent());
        return json;
    }

    /**
     * Serves both the coordinator and each task, renaming the maximum fields to warmupMaxMillis
     * and steadyMaxMillis.
     */
    private static JsonObject metric(RpgServerTickCoordinator.TaskMetrics metric) {
        JsonObject json = new JsonObject();
        json.addProperty("id", metric.id());
        json.addProperty("intervalTicks", metric.intervalTicks());
        json.addProperty("runs", metric.runs());
        json.addProperty("failures", metric.failures());
        json.addProperty("warmupRuns", metric.warmupRuns());
        json.addProperty("warmupMaxMillis", metric.warmupMaximumMillis());
        json.addProperty("steadyRuns", metric.steadyRuns());
        json.addProperty("steadyAverageMillis", metric.steadyAverageMillis());
        json.addProperty("steadyMaxMillis", metric.steadyMaximumMillis());
        json.addProperty("percentileSamples", metric.percentileSamples());
        json.addProperty("p50Millis", metric.p50Millis());
        json.addProperty("p95Millis", metric.p95Millis());
        json.addProperty("p99Millis", metric.p99Millis());
        json.addProperty("recentSamples", metric.recentSamples());
        json.addProperty("recentP99Millis", metric.recentP99Millis());
        json.addProperty("budgetExceededRuns", metric.budgetExceededRuns());
        json.addProperty("budgetExceededPercent", metric.budgetExceededPercent());
        json.addProperty("slowRuns", metric.slowRuns());
        return json;
    }
}
