/*
 * Hive-side colony state. It holds a bit mask of visited regions and a four-slot nectar batch that
 * the default methods update through forest$restore.
 */
package dev.braritec.rpg.industry.botany;

import java.util.Arrays;

/** Apiary colony state attached to a beehive. */
public interface ApiaryHiveAccess {
    boolean forest$professionColony();

    void forest$professionColony(boolean value);

    int forest$visited();

    int[] forest$batch();

    void forest$restore(int visited, int[] batch);

    default void forest$nectar(int region, boolean valid, int quality) {
        // Out-of-range input changes nothing; invalid nectar still marks its region as visited.
        if (region < 0 || region > 3 || quality < 1 || quality > 2) return;
        int[] next = forest$batch().clone();
        if (valid) next[region] = Math.min(5, next[region] + quality);
        forest$restore(forest$visited() | 1 << region, next);
    }

    default int forest$flavour() {
        int[] batch = forest$batch();
        int total = java.util.Arrays.stream(batch).sum();
        // Only a batch summing to at most 5 can have a flavour. [3,2,0,0] gives 0, but [3,3,0,0]
        // gives -1.
        if (total > 5) return -1;
        for (int index = 0; index < 4; index++) {
            if (batch[index] >= 3) return index;
        }
        return -1;
    }

    /**
     * Empties the batch but keeps the visited mask.
     */
    default void forest$clearBatch() { forest$restore(forest$visited(), new int[4]); }
}
