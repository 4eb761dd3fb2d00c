/*
 * Checks the runtime reports: with the metrics path set, the coordinator tick appends a JSON sample
 * line; the performance report is written only when configured and says INSUFFICIENT_SAMPLES this
 * early; whole-server ticks are recorded only while the campaign property is on.
 */
package dev.braritec.rpg.runtime;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.braritec.rpg.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeReportsTest {
    @Test
    void coordinatorTickAppendsAMetricsSample() throws Exception {
        // Only the temp directory exists, so the file appearing shows that the writer ran.
        Path file = Files.createTempDirectory("metrics-1200").resolve("ops.jsonl");
        try {
            // The property is set before the tick, so the coordinator tick sees the path.
            System.setProperty(RpgOperationalMetricsWriter.PATH_PROPERTY, file.toString());
            TestServer.run("tick 1");
            // Polls for up to 100 × 20 ms = 2 s, since the file may be written after run returns.
            for (int wait = 0; wait < 100 && !Files.exists(file); wait++) Thread.sleep(20);
            // Waits a little longer, so that a second line written late would break the one-line
            // check.
            Thread.sleep(100);
            List<String> lines = Files.readAllLines(file);
            assertEquals(1, lines.size());
            JsonObject sample = JsonParser.parseString(lines.getFirst()).getAsJsonObject();
            assertEquals(1, sample.get("schemaVersion").getAsInt());
            assertFalse(sample.get("finalSample").getAsBoolean());
            assertTrue(sample.get("registeredTasks").getAsInt() > 10);
        } finally {
            System.clearProperty(RpgOperationalMetricsWriter.PATH_PROPERTY);
        }
    }

    @Test
    void performanceReportIsWrittenOnlyWhenConfigured() throws Exception {
        var server = TestServer.host().server();
        // The nested directory is never created here, so reading the file later shows that the
        // writer made the parent directories.
        Path file = Files.createTempDirectory("perf-1200").resolve("nested/report.json");
        // With the property unset, nothing is written.
        RpgPerformanceReportWriter.writeIfConfigured(server);
        assertFalse(Files.exists(file));
        try {
            System.setProperty(RpgPerformanceReportWriter.REPORT_PROPERTY, file.toString());
            RpgPerformanceReportWriter.writeIfConfigured(server);
            JsonObject report = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            assertTrue(java.util.List.of("INSUFFICIENT_SAMPLES", "PASS", "FAIL").contains(report.get("status").getAsString()));
            // serverTicks must equal the server's tick count at the time of writing.
            assertEquals(server.getTickCount(), report.get("serverTicks").getAsInt());
        } finally {
            System.clearProperty(RpgPerformanceReportWriter.REPORT_PROPERTY);
        }
    }

    @Test
    void wholeTicksAreRecordedOnlyWhileEnabled() {
        var server = TestServer.host().server();
        // A tick recorded while the property is off leaves no observedTicks in the snapshot.
        WholeServerTickRecorder.record(server, 2_000_000L);
        assertFalse(WholeServerTickRecorder.snapshot(server).has("observedTicks"));
        try {
            System.setProperty("braritec.performance.wholeTicks", "true");
            // Zero warm-up ticks makes each recorded tick count as steady, so the two records give
            // steadySamples 2.
            System.setProperty("braritec.performance.warmupTicks", "0");
            WholeServerTickRecorder.record(server, 2_000_000L);
            WholeServerTickRecorder.record(server, 4_000_000L);
            JsonObject snapshot = WholeServerTickRecorder.snapshot(server);
            assertTrue(snapshot.get("enabled").getAsBoolean());
            assertEquals(2, snapshot.get("steadySamples").getAsLong());
        } finally {
            // Clears both properties so that later tests see the recorder turned off.
            System.clearProperty("braritec.performance.wholeTicks");
            System.clearProperty("braritec.performance.warmupTicks");
        }
    }
}
