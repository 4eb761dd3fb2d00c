/*
 * Carries one update's outcome from EnergyRules.advance to its caller: the new level, exhaustion,
 * the amount recovered and whether sprinting must stop. The recovered amount converts linearly
 * into food exhaustion, so 3 recovered at 0.005 gives 0.015.
 */
package dev.braritec.rpg.energy;

/** Result of one deterministic Energy update. */
public record EnergyTransition(
        int energyLevel,
        boolean exhausted,
        int recoveredEnergy,
        boolean stopSprinting) {
    public EnergyTransition {
        if (energyLevel < 0 || energyLevel > EnergyRules.DEFAULT_ABSOLUTE_MAX_ENERGY) {
            throw new IllegalArgumentException("Energy outside the supported range");
        }
        if (recoveredEnergy < 0) {
            throw new IllegalArgumentException("Recovered Energy cannot be negative");
        }
    }

    public float foodExhaustion() {
        return foodExhaustion(EnergyRules.DEFAULT_EXHAUSTION_PER_RECOVERED_ENERGY);
    }

    /**
     * Non-finite or negative rates throw, and a zero rate gives no hunger cost.
     */
    public float foodExhaustion(double exhaustionPerRecoveredEnergy) {
        if (!Double.isFinite(exhaustionPerRecoveredEnergy) || exhaustionPerRecoveredEnergy < 0D) {
            throw new IllegalArgumentException("Invalid Energy-to-Hunger conversion");
        }
        return (float) (recoveredEnergy * exhaustionPerRecoveredEnergy);
    }
}
