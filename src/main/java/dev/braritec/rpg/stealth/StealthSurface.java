/*
 * Ground categories for the block beneath a player, each holding a noise multiplier from 0.35
 * (MUFFLED) to 1.35 (RESONANT).
 */
package dev.braritec.rpg.stealth;

public enum StealthSurface {
    MUFFLED(0.35),
    SOFT(0.65),
    NORMAL(1),
    RESONANT(1.35);

    private final double noiseMultiplier;

    StealthSurface(double noiseMultiplier) {
        this.noiseMultiplier = noiseMultiplier;
    }

    public double noiseMultiplier() {
        return noiseMultiplier;
    }
}
