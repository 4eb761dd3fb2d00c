/*
 * Decides whether an encounter may spawn: a non-positive chance always refuses, an active cooldown
 * refuses, and otherwise a seed-derived roll below the chance out of 10,000 passes.
 */
package dev.braritec.rpg.spawn;

/** Chance and cooldown gate for encounter spawns. */
public final class EncounterFrequencyPolicy {
    public static boolean allowed(long seed, int chancePerTenThousand, long nowTick, long lastSpawnTick,
                                  int minimumTicksBetween) {
        if (chancePerTenThousand <= 0) return false;
        // The cooldown applies only with a recorded spawn and a clock that has not gone backwards.
        // With last 1000, minimum 200 and now 1150, the spawn is refused.
        if (lastSpawnTick >= 0 && nowTick >= lastSpawnTick && nowTick - lastSpawnTick < minimumTicksBetween) return false;
        if (chancePerTenThousand >= 10_000) return true;
        // The roll depends only on the seed, so the same seed always gives the same answer.
        long mixed = seed ^ (seed >>> 33) ^ 0x9e3779b97f4a7c15L;
        return Math.floorMod(mixed, 10_000L) < chancePerTenThousand;
    }

    private EncounterFrequencyPolicy() {}
}
