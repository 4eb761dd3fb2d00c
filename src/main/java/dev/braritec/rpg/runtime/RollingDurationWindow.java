/*
 * Keeps the most recent capacity durations in a ring buffer, overwriting the oldest. percentile
 * copies the filled slots, sorts them and picks one by nearest rank.
 */
package dev.braritec.rpg.runtime;

import java.util.Arrays;

/** Fixed-allocation rolling percentile window. */
final class RollingDurationWindow {
    private final long[] samples;
    private int size;
    private int cursor;

    RollingDurationWindow(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("capacity must be positive");
        }
        samples = new long[capacity];
    }

    void add(long nanos) {
        samples[cursor] = Math.max(0L, nanos);
        cursor = (cursor + 1) % samples.length;
        if (size < samples.length) {
            size++;
        }
    }

    int size() {
        return size;
    }

    long percentile(double percentile) {
        if (!Double.isFinite(percentile) || percentile < 0.0D || percentile > 1.0D) {
            throw new IllegalArgumentException("percentile must be between 0 and 1");
        }
        if (size == 0) {
            return 0L;
        }
        // Taking the first size slots works after wrapping too, because their order is discarded
        // by the sort.
        long[] ordered = Arrays.copyOf(samples, size);
        Arrays.sort(ordered);
        // Nearest-rank index: 0.95 of 20 samples gives ceil(19) - 1 = 18. Percentile 0 gives index
        // 0.
        int index = Math.max(0, (int) Math.ceil(percentile * size) - 1);
        return ordered[index];
    }
}
