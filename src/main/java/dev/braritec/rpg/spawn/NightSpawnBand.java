/*
 * Maps an average MMR to a band: under 100 is LOW, 500 and above is HIGH, and anything else is
 * STANDARD.
 */
package dev.braritec.rpg.spawn;

/** Spawn band chosen from an average MMR. */
public enum NightSpawnBand {
    LOW,
    STANDARD,
    HIGH;

    public static NightSpawnBand fromAverageMmr(int averageMmr) {
        if (averageMmr < 100) return LOW;
        if (averageMmr >= 500) return HIGH;
        return STANDARD;
    }
}
