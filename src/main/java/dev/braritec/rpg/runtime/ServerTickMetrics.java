/*
 * Summarizes sampled server tick durations: null input and non-positive samples are dropped, the
 * rest sorted for nearest-rank percentiles, and TPS is estimated from the given average, capped at
 * 20.
 */
package dev.braritec.rpg.runtime;

import java.util.Arrays;

public record ServerTickMetrics(
    int samples,
    double averageMillis,
    double p50Millis,
    double p95Millis,
    double p99Millis,
    double maximumMillis,
    double estimatedTps) {

  public static ServerTickMetrics from(long averageNanos, long[] tickTimesNanos) {
    long[] sorted = Arrays.stream(tickTimesNanos == null ? new long[0] : tickTimesNanos)
        .filter(value -> value > 0L)
        .sorted()
        .toArray();
    double averageMillis = Math.max(0L, averageNanos) / 1_000_000.0D;
    // An average of 62.5 ms gives 1000 / 62.5 = 16 TPS; 50 ms or less, or no average, reports 20.
    double estimatedTps = averageMillis <= 0.0D ? 20.0D : Math.min(20.0D, 1_000.0D / averageMillis);
    return new ServerTickMetrics(
        sorted.length,
        averageMillis,
        millis(percentile(sorted, 0.50D)),
        millis(percentile(sorted, 0.95D)),
        millis(percentile(sorted, 0.99D)),
        sorted.length == 0 ? 0.0D : millis(sorted[sorted.length - 1]),
        estimatedTps);
  }

  /**
   * Percentil por rango (nearest-rank), sin interpolacion.
   */
  private static long percentile(long[] sorted, double percentile) {
    if (sorted.length == 0) {
      return 0L;
    }
    // With 100 samples, p95 picks index ceil(95) - 1 = 94; the min guards a fraction above 1.
    int index = Math.max(0, (int) Math.ceil(percentile * sorted.length) - 1);
    return sorted[Math.min(index, sorted.length - 1)];
  }

  private static double millis(long nanos) {
    return nanos / 1_000_000.0D;
  }
}
