/*
 * Holds the constants and pure arithmetic behind thirst: base activity units per tick, climate
 * scaling in hundredths, attribute efficiency, the difficulty gate for dehydration damage, and the
 * sprint and regeneration thresholds. Activity stays in hundredths of a unit until the service
 * divides by 100 at flush time. No state is kept.
 */
package dev.braritec.rpg.thirst;

import dev.braritec.rpg.attributes.PrimaryAttributes;
import dev.braritec.rpg.attributes.RpgAttributeRules;
import dev.braritec.rpg.config.RpgServerConfig;

import net.minecraft.world.Difficulty;

public final class ThirstRules {
    public static final int DEFAULT_MAX_THIRST = 20;
    public static final int DEFAULT_WATER_BOTTLE_RESTORE = 9;
    public static final int DEFAULT_POTION_RESTORE = 2;
    public static final int HONEY_BOTTLE_RESTORE = 3;
    public static final int MILK_BUCKET_RESTORE = 4;
    public static final int MINIMUM_THIRST_TO_SPRINT = 5;
    public static final int MINIMUM_THIRST_FOR_NATURAL_REGENERATION = 10;
    /**
     * With an attribute percent of 100, an idle temperate player adds 1 unit per tick, so one
     * point lasts 8500 ticks.
     */
    public static final int DEFAULT_DRAIN_UNITS_PER_POINT = 8_500;
    public static final int DEFAULT_DEHYDRATION_DAMAGE_INTERVAL_TICKS = 100;
    /**
     * This bound and the next one set the range that the record and its codec accept for the
     * remainder and the timer.
     */
    public static final int MAX_SUPPORTED_DRAIN_UNITS_PER_POINT = 1_000_000;
    public static final int MAX_SUPPORTED_DEHYDRATION_INTERVAL_TICKS = 72_000;

    private ThirstRules() {
    }

    /**
     * Sprinting or swimming takes priority over plain movement, giving 3 against 2, and standing
     * still gives 1.
     */
    public static int activityUnits(boolean moved, boolean sprintingOrSwimming) {
        if (sprintingOrSwimming) {
            return 3;
        }
        return moved ? 2 : 1;
    }

    public static int scaledActivityUnits(
            boolean moved,
            boolean sprintingOrSwimming,
            int climatePercent
    ) {
        // Matches the range that ClimateRules produces and rejects anything outside it.
        if (climatePercent < ClimateRules.MINIMUM_DRAIN_PERCENT
                || climatePercent > ClimateRules.MAXIMUM_DRAIN_PERCENT) {
            throw new IllegalArgumentException("Unsupported climate multiplier");
        }
        return activityUnits(moved, sprintingOrSwimming) * climatePercent;
    }

    /**
     * Uses the default attribute balance instead of a server's configured one.
     */
    public static int applyAttributeEfficiency(
            int scaledActivityUnits,
            PrimaryAttributes attributes
    ) {
        return applyAttributeEfficiency(
                scaledActivityUnits,
                attributes,
                RpgServerConfig.AttributeBalance.defaults()
        );
    }

    public static int applyAttributeEfficiency(
            int scaledActivityUnits,
            PrimaryAttributes attributes,
            RpgServerConfig.AttributeBalance balance
    ) {
        if (scaledActivityUnits < 0) {
            throw new IllegalArgumentException(
                    "Activity units cannot be negative"
            );
        }
        // The product is taken as a long so a large input cannot overflow, and toIntExact throws
        // if the result does not fit. For example, 150 × 95 = 14250, then 14300 / 100 = 143.
        long adjusted = (long) scaledActivityUnits
                * RpgAttributeRules.thirstDrainPercent(attributes, balance);
        // Rounds half up when dividing by the percent scale.
        return Math.toIntExact((adjusted + 50L) / 100L);
    }

    /**
     * Dehydration never drops health below a floor: 10 on easy, 1 on normal, and on hard it can
     * kill.
     */
    public static boolean dehydrationCanDamage(
            float health,
            Difficulty difficulty
    ) {
        return switch (difficulty) {
            case PEACEFUL -> false;
            case EASY -> health > 10.0F;
            case NORMAL -> health > 1.0F;
            case HARD -> health > 0.0F;
        };
    }

    public static boolean canSprint(int thirstLevel) {
        return canSprint(thirstLevel, MINIMUM_THIRST_TO_SPRINT);
    }

    /**
     * The minimum is inclusive, so exactly 5 allows sprinting.
     */
    public static boolean canSprint(int thirstLevel, int minimum) {
        return thirstLevel >= minimum;
    }

    public static boolean canNaturallyRegenerate(int thirstLevel) {
        return canNaturallyRegenerate(
                thirstLevel,
                MINIMUM_THIRST_FOR_NATURAL_REGENERATION
        );
    }

    /**
     * The minimum is inclusive, so a thirst level of exactly 10 allows regeneration.
     */
    public static boolean canNaturallyRegenerate(
            int thirstLevel,
            int minimum
    ) {
        return thirstLevel >= minimum;
    }
}
