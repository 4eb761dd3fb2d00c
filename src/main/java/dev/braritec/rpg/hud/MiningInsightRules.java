/*
 * Turns a block's hardness, its tool requirement and the current tool's mining speed into one of
 * four HUD mining outcomes, with no game state involved.
 */
package dev.braritec.rpg.hud;

/** Pure mining-feedback rules for the HUD. */
public final class MiningInsightRules {
    private MiningInsightRules() {
    }

    public static Outcome assess(
            float blockDestroySpeed,
            boolean requiresCorrectTool,
            boolean correctToolForDrops,
            float toolDestroySpeed) {
        // This is checked first, so a NaN or negative hardness reports UNBREAKABLE even when no
        // drops would occur either.
        if (!Float.isFinite(blockDestroySpeed) || blockDestroySpeed < 0.0F) {
            return Outcome.UNBREAKABLE;
        }
        if (requiresCorrectTool && !correctToolForDrops) {
            return Outcome.NO_DROPS;
        }
        // Only a finite speed above 1 counts as efficient; a speed of exactly 1, or NaN, is
        // inefficient.
        return Float.isFinite(toolDestroySpeed) && toolDestroySpeed > 1.0F
                ? Outcome.EFFICIENT_DROPS
                : Outcome.INEFFICIENT_DROPS;
    }

    public enum Outcome {
        EFFICIENT_DROPS,
        INEFFICIENT_DROPS,
        NO_DROPS,
        UNBREAKABLE
    }
}
