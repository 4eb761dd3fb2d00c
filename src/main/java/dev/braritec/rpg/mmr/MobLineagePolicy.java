/*
 * Gives a split-on-death child its baseline plus a quarter of the parent's deviation from that
 * baseline. For example, parent 1400 and baseline 1000 give 1100. The arithmetic is done in long
 * and clamped to int range, and the division truncates toward zero.
 */
package dev.braritec.rpg.mmr;

public final class MobLineagePolicy {

    private static final int MAX_SPLIT_CHILDREN = 4;

    private MobLineagePolicy() {
    }

    public static int splitChildRating(int parentRating, int childBaseline) {
        long deviation = (long) parentRating - childBaseline;
        long result = childBaseline + (deviation / MAX_SPLIT_CHILDREN);
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, result));
    }
}
