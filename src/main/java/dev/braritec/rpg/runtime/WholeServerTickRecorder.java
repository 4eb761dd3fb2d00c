/*
 * Keeps one WholeTickHistogram per server while the braritec.performance.wholeTicks system
 * property is true, and renders it as JSON. record hands each whole-tick duration to that server's
 * histogram, creating it on first use; snapshot reads it back. The weak map lets a discarded
 * server instance be garbage collected together with its history.
 */
package dev.braritec.rpg.runtime;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

/** Whole-session tick histograms, optionally enabled for performance runs. */
public final class WholeServerTickRecorder {
  private static final Map<MinecraftServer, WholeTickHistogram> HISTORIES = new WeakHashMap<>();

  private WholeServerTickRecorder() {
  }

  public static boolean enabled() {
    return Boolean.getBoolean("braritec.performance.wholeTicks");
  }

  public static synchronized void record(MinecraftServer server, long nanos) {
    if (!enabled()) return;
    // Warmup defaults to 12,000 ticks and is clamped to 0..72,000, the range the histogram
    // constructor accepts; it is read only when the histogram is created.
    HISTORIES.computeIfAbsent(server, ignored -> new WholeTickHistogram(Math.clamp(
        Integer.getInteger("braritec.performance.warmupTicks", 12_000),
        0,
        72_000))).record(nanos);
  }

  public static synchronized JsonObject snapshot(MinecraftServer server) {
    final JsonObject json = new JsonObject();
    final WholeTickHistogram history = HISTORIES.get(server);
    json.addProperty("enabled", enabled());
    json.addProperty(
        "measurementScope",
        "PACKET_PROCESSING_AND_TICK_SERVER_INCLUDING_END_EVENTS_EXCLUDING_WAIT");
    // With no histogram yet (disabled, or nothing recorded), only the enabled flag and scope are
    // reported.
    if (history == null) return json;
    json.addProperty("observedTicks", history.observed());
    json.addProperty("steadySamples", history.samples());
    json.addProperty("warmupTicks", history.warmupTicks());
    json.addProperty("invalidSamples", history.invalid());
    json.addProperty("allSessionHistory", true);
    json.addProperty("resolutionMillis", 0.1D);
    json.addProperty("averageMillis", history.averageMillis());
    json.addProperty("p50Millis", history.percentile(0.50D));
    json.addProperty("p95Millis", history.percentile(0.95D));
    json.addProperty("p99Millis", history.percentile(0.99D));
    json.addProperty("maximumMillis", history.maximumMillis());
    json.addProperty("latestMillis", history.latestMillis());
    return json;
  }
}
