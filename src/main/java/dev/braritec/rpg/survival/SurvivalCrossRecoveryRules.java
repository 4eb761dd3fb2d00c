/*
 * Defines the one-point cross restores: eating restores one thirst point and drinking restores one
 * hunger point.
 */
package dev.braritec.rpg.survival;

/** Immutable cross recovery amounts between hunger and thirst. */
public final class SurvivalCrossRecoveryRules {
    /** Thirst points restored by eating food. */
    public static final int FOOD_THIRST_RESTORE = 1;

    /** Hunger points restored by drinking. */
    public static final int DRINK_HUNGER_RESTORE = 1;

    private SurvivalCrossRecoveryRules() {
    }
}
