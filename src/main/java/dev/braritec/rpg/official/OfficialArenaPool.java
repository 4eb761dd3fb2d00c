/*
 * Tracks 1 to 32 arena slots as a flag array. allocate hands out the lowest free index and release
 * frees it; both are synchronized, so concurrent callers never receive the same slot.
 */
package dev.braritec.rpg.official;

import java.util.OptionalInt;

/** Fixed-size pool of arena slots. */
final class OfficialArenaPool {
    private final boolean[] occupied;

    OfficialArenaPool(int slots) {
        if (slots < 1 || slots > 32) {
            throw new IllegalArgumentException("Invalid official arena slot count");
        }
        this.occupied = new boolean[slots];
    }

    /**
     * A linear scan picks the lowest free slot; with slots 0 and 2 taken it returns 1. A full pool
     * returns empty instead of throwing.
     */
    synchronized OptionalInt allocate() {
        for (int slot = 0; slot < occupied.length; slot++) {
            if (!occupied[slot]) {
                occupied[slot] = true;
                return OptionalInt.of(slot);
            }
        }
        return OptionalInt.empty();
    }

    synchronized void release(int slot) {
        if (slot < 0 || slot >= occupied.length) {
            throw new IllegalArgumentException("Invalid arena slot");
        }
        // Releasing a slot that is already free is accepted and leaves it free.
        occupied[slot] = false;
    }

    synchronized int activeCount() {
        int count = 0;
        for (boolean value : occupied) {
            if (value) { count++; }
        }
        return count;
    }

    /**
     * The array length is fixed at construction, so this read needs no lock.
     */
    int capacity() {
        return occupied.length;
    }
}
