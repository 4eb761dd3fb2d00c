/*
 * Gives players an air capacity of 500 instead of vanilla's 300, leaves other entities at their
 * requested maximum, and rejects non-positive requests for everyone.
 */
package dev.braritec.rpg.survival;

/** Immutable player oxygen capacity rules. */
public final class PlayerOxygenRules {
    /** Vanilla oxygen capacity for players, exposed here instead of reusing the global default. */
    public static final int VANILLA_PLAYER_MAX_AIR_SUPPLY = 300;

    /** Player oxygen capacity used by the mod. */
    public static final int MAX_AIR_SUPPLY = 500;

    private PlayerOxygenRules() {
    }

    /**
     * Returns the maximum oxygen capacity for a candidate.
     *
     * @param isPlayer whether the candidate represents a human player
     * @param originalMaximum the unchanged vanilla request for this candidate
     * @return the configured player oxygen capacity, or the original maximum for all other entities
     */
    public static int maximumAirSupply(boolean isPlayer, int originalMaximum) {
        // This check runs before the player branch, so a player call with originalMaximum 0 throws
        // too.
        if (originalMaximum <= 0) {
            throw new IllegalArgumentException("originalMaximum must be positive");
        }
        return isPlayer ? MAX_AIR_SUPPLY : originalMaximum;
    }

    /**
     * Returns the multiplier supplied by {@link #MAX_AIR_SUPPLY}
     * relative to the vanilla player capacity.
     */
    public static double durationMultiplierOverVanilla() {
        // 500 / 300 gives about 1.667, so player air lasts about two-thirds longer than in vanilla
        // at the same rate of loss.
        return (double) MAX_AIR_SUPPLY / (double) VANILLA_PLAYER_MAX_AIR_SUPPLY;
    }
}
