/*
 * Keeps the latest heap-usage readings in a ring buffer and estimates retained growth from the
 * difference between the median of the oldest samples and the median of the newest. Using medians
 * keeps one spike from deciding the result. summary turns that difference into MiB per hour using
 * the sampling interval the caller passes in.
 */
package dev.braritec.rpg.runtime;

import java.util.Arrays;

/** Fixed-memory JVM heap trend estimator comparing medians of the earliest and latest samples. */
final class MemoryTrendWindow {
    private static final int COMPARISON_WINDOW_SAMPLES = 300;
    private final long[] values;
    private int size;
    private int cursor;

    MemoryTrendWindow(int capacity) {
        if (capacity < 2) {
            throw new IllegalArgumentException("capacity must be at least two");
        }
        values = new long[capacity];
    }

    void add(long usedBytes) {
        values[cursor] = Math.max(0L, usedBytes);
        cursor = (cursor + 1) % values.length;
        if (size < values.length) {
            size++;
        }
    }

    Summary summary(double sampleIntervalSeconds) {
        if (!Double.isFinite(sampleIntervalSeconds) || sampleIntervalSeconds <= 0.0D) {
            throw new IllegalArgumentException("sample interval must be positive and finite");
        }
        if (size < 2) {
            return new Summary(size, 0L, 0L, 0L, 0.0D);
        }
        // Each compared window is a quarter of the samples, capped at 300 and at least 1. For
        // example, 10 samples gives 2, 2000 gives 300, and 2 gives 1.
        int window = Math.max(1, Math.min(COMPARISON_WINDOW_SAMPLES, size / 4));
        long early = median(0, window);
        long late = median(size - window, window);
        // A heap whose late median is below the early one reports zero growth rather than a
        // negative value, which Summary would reject.
        long retained = Math.max(0L, late - early);
        // Time runs from the start of the early window to the start of the late one. With 1200
        // samples, window 300 and a 5 s interval: 900 × 5 = 4500 s, or 1.25 h.
        double elapsedHours = Math.max(sampleIntervalSeconds, (size - window) * sampleIntervalSeconds) / 3_600.0D;
        double growthPerHour = retained / 1_048_576.0D / elapsedHours;
        return new Summary(size, early, late, retained, growthPerHour);
    }

    private long median(int chronologicalStart, int count) {
        long[] sample = new long[count];
        // Once the buffer has wrapped, cursor points at the oldest entry. Before that, the oldest
        // entry is at index 0.
        int oldest = size == values.length ? cursor : 0;
        for (int index = 0; index < count; index++) {
            sample[index] = values[(oldest + chronologicalStart + index) % values.length];
        }
        Arrays.sort(sample);
        int middle = sample.length / 2;
        return (sample.length & 1) == 1
                ? sample[middle]
                : sample[middle - 1] + ((sample[middle] - sample[middle - 1]) / 2L);
    }

    record Summary(
            int samples,
            long earlyMedianBytes,
            long lateMedianBytes,
            long retainedGrowthBytes,
            double growthPerHourMiB) {
        Summary {
            if (samples < 0
                    || earlyMedianBytes < 0L
                    || lateMedianBytes < 0L
                    || retainedGrowthBytes < 0L
                    || !Double.isFinite(growthPerHourMiB)
                    || growthPerHourMiB < 0.0D) {
                throw new IllegalArgumentException("invalid memory trend summary");
            }
        }
    }
}
