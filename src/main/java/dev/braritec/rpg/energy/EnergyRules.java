/*
 * Computes Energy arithmetic from attributes and per-update flags without touching game objects,
 * so every result depends only on its arguments. The maximum grows with the resistance derived
 * from primary attributes and is held between the base and absolute maximum, while willpower adds
 * a small recovery bonus. The advance overloads fill in default drain, recovery and exhaustion
 * threshold. The full overload then validates its inputs and picks one outcome: disabled,
 * sprinting, idle or recovering. Callers pass in the stored level and exhausted flag and write
 * back the returned EnergyTransition.
 */
package dev.braritec.rpg.energy;

import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.attributes.RpgAttributeRules;
import dev.braritec.rpg.config.RpgServerConfig;

import java.util.Objects;

/** Deterministic Energy rules. */
public final class EnergyRules {
    /**
     * Lower bound of every maximum and the level a fresh state starts at; advance rejects any
     * maximum below it.
     */
    public static final int DEFAULT_BASE_MAX_ENERGY = 100;
    public static final int DEFAULT_ENERGY_PER_RESISTANCE = 4;
    /**
     * Upper bound for both the maximum and the stored level; EnergyTransition and PlayerEnergyData
     * also reject levels above it.
     */
    public static final int DEFAULT_ABSOLUTE_MAX_ENERGY = 200;
    public static final int DEFAULT_UPDATE_INTERVAL_TICKS = 12;
    public static final int DEFAULT_SPRINT_DRAIN_PER_UPDATE = 1;
    public static final int DEFAULT_RECOVERY_PER_UPDATE = 3;
    public static final int WILLPOWER_PER_RECOVERY_BONUS = 10;
    /**
     * Default level that a player who ran dry must climb back to before exhaustion clears.
     */
    public static final int DEFAULT_EXHAUSTION_RECOVERY_THRESHOLD = 15;
    public static final float DEFAULT_EXHAUSTION_PER_RECOVERED_ENERGY = 0.005F;

    private EnergyRules() {
    }

    /**
     * Uses the default attribute balance, not a server's configured one.
     */
    public static double resistance(PrimaryAttributes attributes) {
        return resistance(attributes, RpgServerConfig.AttributeBalance.defaults());
    }

    /**
     * Resistance is read from the full attribute derivation under the given balance; null
     * attributes throw here.
     */
    public static double resistance(PrimaryAttributes attributes, RpgServerConfig.AttributeBalance balance) {
        return RpgAttributeRules.derive(
                Objects.requireNonNull(attributes, "attributes"),
                balance).resistance();
    }

    public static int maximumEnergy(PrimaryAttributes attributes) {
        return maximumEnergy(attributes, RpgServerConfig.AttributeBalance.defaults());
    }

    /**
     * Multiplies resistance by four and rounds. For example, resistance 7.6 gives 100 +
     * round(30.4) = 130, and resistance 30 would give 220, which is clamped to 200. A negative
     * resistance can never take the result below 100.
     */
    public static int maximumEnergy(PrimaryAttributes attributes, RpgServerConfig.AttributeBalance balance) {
        int maximum = DEFAULT_BASE_MAX_ENERGY
                + (int) Math.round(resistance(attributes, balance) * DEFAULT_ENERGY_PER_RESISTANCE);
        return Math.clamp(
                maximum,
                DEFAULT_BASE_MAX_ENERGY,
                DEFAULT_ABSOLUTE_MAX_ENERGY);
    }

    /**
     * Willpower is capped at 20 before integer division by 10, so the bonus is at most 2:
     * willpower 19 gives 1 and 25 gives 2.
     */
    public static int recoveryBonusPerUpdate(PrimaryAttributes attributes) {
        int willpower = Math.min(Objects.requireNonNull(attributes, "attributes").willpower(), 20);
        return willpower / WILLPOWER_PER_RECOVERY_BONUS;
    }

    public static EnergyTransition advance(
            int currentEnergy,
            boolean exhausted,
            int maximumEnergy,
            boolean resourceEnabled,
            boolean sprinting,
            boolean canRecover,
            boolean hasNutrition) {
        return advance(
                currentEnergy,
                exhausted,
                maximumEnergy,
                resourceEnabled,
                sprinting,
                canRecover,
                hasNutrition,
                DEFAULT_SPRINT_DRAIN_PER_UPDATE,
                DEFAULT_RECOVERY_PER_UPDATE);
    }

    public static EnergyTransition advance(
            int currentEnergy,
            boolean exhausted,
            int maximumEnergy,
            boolean resourceEnabled,
            boolean sprinting,
            boolean canRecover,
            boolean hasNutrition,
            int sprintDrainPerUpdate,
            int recoveryPerUpdate) {
        return advance(
                currentEnergy,
                exhausted,
                maximumEnergy,
                resourceEnabled,
                sprinting,
                canRecover,
                hasNutrition,
                sprintDrainPerUpdate,
                recoveryPerUpdate,
                DEFAULT_EXHAUSTION_RECOVERY_THRESHOLD);
    }

    /**
     * Arguments outside the checked ranges throw IllegalArgumentException instead of being
     * clamped, so configured values must keep the threshold between 1 and the current maximum.
     */
    public static EnergyTransition advance(
            int currentEnergy,
            boolean exhausted,
            int maximumEnergy,
            boolean resourceEnabled,
            boolean sprinting,
            boolean canRecover,
            boolean hasNutrition,
            int sprintDrainPerUpdate,
            int recoveryPerUpdate,
            int exhaustionRecoveryThreshold) {
        if (sprintDrainPerUpdate < 1 || recoveryPerUpdate < 1) {
            throw new IllegalArgumentException("Energy transition rates must be positive");
        }
        if (exhaustionRecoveryThreshold < 1
                || exhaustionRecoveryThreshold > maximumEnergy) {
            throw new IllegalArgumentException("Invalid exhaustion recovery threshold");
        }
        if (currentEnergy < 0 || currentEnergy > DEFAULT_ABSOLUTE_MAX_ENERGY) {
            throw new IllegalArgumentException("Current Energy outside the supported range");
        }
        if (maximumEnergy < DEFAULT_BASE_MAX_ENERGY || maximumEnergy > DEFAULT_ABSOLUTE_MAX_ENERGY) {
            throw new IllegalArgumentException("Invalid dynamic Energy maximum");
        }

        // A stored level above a maximum that has since shrunk is cut down first, so 150 with
        // maximum 120 continues as 120. Exhaustion holds at zero, or while a player who was
        // already exhausted stays below the threshold.
        int reconciled = Math.min(currentEnergy, maximumEnergy);
        boolean reconciledExhausted = reconciled == 0
                || (exhausted && reconciled < exhaustionRecoveryThreshold);
        // Disabled players still get the reconciled values but never drain, recover or have their
        // sprint stopped.
        if (!resourceEnabled) {
            return new EnergyTransition(reconciled, reconciledExhausted, 0, false);
        }
        if (sprinting) {
            // An exhausted sprinter keeps their level and is told to stop sprinting.
            if (reconciledExhausted) {
                return new EnergyTransition(reconciled, true, 0, true);
            }

            // Drain floors at zero, and reaching zero both marks exhaustion and stops the sprint;
            // for example, 1 minus 1 gives 0.
            int drained = Math.max(0, reconciled - sprintDrainPerUpdate);
            boolean nowExhausted = drained == 0;
            return new EnergyTransition(drained, nowExhausted, 0, nowExhausted);
        }
        // A player who may not recover, has no food or saturation, or is already full only gets
        // the reconciled state.
        if (!canRecover || !hasNutrition || reconciled >= maximumEnergy) {
            return new EnergyTransition(reconciled, reconciledExhausted, 0, false);
        }

        // Recovery is capped by the room left, so 118 of 120 at rate 3 recovers 2. An exhausted
        // player at 10 with threshold 15 reaches 13 and stays exhausted, then clears at 16. Only
        // this branch reports recovered Energy, which callers turn into a hunger cost.
        int recovered = Math.min(recoveryPerUpdate, maximumEnergy - reconciled);
        int updated = reconciled + recovered;
        boolean stillExhausted = reconciledExhausted && updated < exhaustionRecoveryThreshold;
        return new EnergyTransition(updated, stillExhausted, recovered, false);
    }
}
