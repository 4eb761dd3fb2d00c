/*
 * Counts durations into fixed 0.1 ms bins after a warmup of ignored ticks, keeping sum, maximum
 * and latest alongside, so memory stays constant over a session and a percentile costs one scan of
 * 10,002 counters.
 */
package dev.braritec.rpg.runtime;

/** Bounded histogram of tick durations with 0.1 ms bins; the last bin collects overflow. */
public final class WholeTickHistogram {
  private static final long BIN_NANOS = 100_000L;
  private final long[] bins = new long[10_002];
  private final int warmupTicks;
  private long observed;
  private long samples;
  private long maximum;
  private long total;
  private long invalid;
  private long latest;

  public WholeTickHistogram(int warmupTicks) {
    if (warmupTicks < 0 || warmupTicks > 72_000) {
      throw new IllegalArgumentException("Invalid warmup");
    }
    this.warmupTicks = warmupTicks;
  }

  public void record(long nanos) {
    // Negative durations still count as observed, so they use up warmup ticks.
    observed++;
    if (nanos < 0L) {
      invalid++;
      return;
    }
    if (observed <= warmupTicks) return;
    // Rounds up: 150,000 ns lands in bin 2 (0.2 ms), zero in bin 0, and anything over 1,000 ms in
    // the last bin.
    int bin = (int) Math.min(
        bins.length - 1L,
        nanos / BIN_NANOS + (nanos % BIN_NANOS == 0L ? 0 : 1));
    bins[bin]++;
    samples++;
    latest = nanos;
    maximum = Math.max(maximum, nanos);
    total += nanos;
  }

  public long observed() { return observed; }
  public long samples() { return samples; }
  public long invalid() { return invalid; }
  public int warmupTicks() { return warmupTicks; }
  public double maximumMillis() { return maximum / 1_000_000.0D; }
  public double latestMillis() { return latest / 1_000_000.0D; }

  public double averageMillis() {
    return samples == 0L ? 0.0D : total / (samples * 1_000_000.0D);
  }

  public double percentile(double fraction) {
    if (!Double.isFinite(fraction) || fraction <= 0.0D || fraction > 1.0D) {
      throw new IllegalArgumentException("Invalid quantile");
    }
    if (samples == 0L) return 0.0D;
    // With 1,000 samples, 0.99 needs the 990th; the result is that bin's upper edge, or the true
    // maximum when it falls in the overflow bin.
    long rank = Math.max(1L, (long) Math.ceil(samples * fraction));
    long cumulative = 0L;
    for (int index = 0; index < bins.length; index++) {
      cumulative += bins[index];
      if (cumulative >= rank) {
        return index == bins.length - 1 ? maximumMillis() : index * BIN_NANOS / 1_000_000.0D;
      }
    }
    throw new IllegalStateException("Corrupt histogram");
  }
}
