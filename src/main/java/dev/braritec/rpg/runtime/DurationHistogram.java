/*
 * Sorts non-negative durations into 0.1 ms buckets up to 100 ms, plus one overflow bucket, so
 * memory stays fixed and each add is constant time. percentile walks the cumulative counts and
 * reports the upper edge of the matching bucket, or the largest overflow sample.
 */
package dev.braritec.rpg.runtime;

/** Fixed-size histogram for bounded-tail latency metrics without retaining individual samples. */
final class DurationHistogram {
    private static final int REGULAR_BUCKETS = 1000;
    private static final long BUCKET_NANOS = 100_000L; // 0.1 ms per bucket.

    private final long[] counts = new long[REGULAR_BUCKETS + 1]; // Final bucket captures every tick slower than 100 ms.
    private long samples;
    private long overflowMaximum;

    void add(long nanos) {
        long safe = Math.max(0L, nanos);
        // Bucket is (nanos - 1) / 100_000: 100_000 ns goes to bucket 0 and 100_001 to bucket 1.
        // Exactly 100 ms lands in bucket 999, and anything above it overflows.
        int bucket = safe > BUCKET_NANOS * REGULAR_BUCKETS
                ? REGULAR_BUCKETS
                : (int) ((safe == 0L ? 0L : (safe - 1L) / BUCKET_NANOS));
        counts[bucket]++;
        samples++;
        if (bucket == REGULAR_BUCKETS) {
            overflowMaximum = Math.max(overflowMaximum, safe);
        }
    }

    long samples() {
        return samples;
    }

    long percentile(double percentile) {
        if (!Double.isFinite(percentile) || percentile < 0.0D || percentile > 1.0D) {
            throw new IllegalArgumentException("percentile must be between 0 and 1");
        }
        if (samples == 0L) {
            return 0L;
        }
        // Nearest-rank: 0.99 of 200 samples gives rank 198. The floor of 1 makes percentile 0
        // return the first non-empty bucket.
        long rank = Math.max(1L, (long) Math.ceil(percentile * samples));
        long cumulative = 0L;
        for (int index = 0; index < counts.length; index++) {
            cumulative += counts[index];
            if (cumulative >= rank) {
                // Returns the bucket's upper edge, so index 4 reports 500_000 ns and overstates by
                // less than one bucket width.
                return index == REGULAR_BUCKETS ? overflowMaximum : (index + 1L) * BUCKET_NANOS;
            }
        }
        return overflowMaximum;
    }
}
