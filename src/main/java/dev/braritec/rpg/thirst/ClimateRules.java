/*
 * Turns a player's surroundings into a thirst drain percentage and a band name, and the record
 * checks that the percentage lies between 70 and 200. profile picks a base value from the
 * dimension and the biome temperature, then applies the rain and fire adjustments. prepared then
 * softens hot results when fire resistance is present, so callers pass profile's result through
 * prepared.
 */
package dev.braritec.rpg.thirst;

public final class ClimateRules {
    public static final int MINIMUM_DRAIN_PERCENT = 70;
    public static final int MAXIMUM_DRAIN_PERCENT = 200;

    private ClimateRules() {
    }

    public static ClimateProfile profile(
            float biomeTemperature,
            boolean nether,
            boolean rainingAtPlayer,
            boolean onFire
    ) {
        int percent;
        String band;
        // The Nether ignores temperature entirely. The temperature checks run in ascending order,
        // so each branch covers one half-open range; for example, 0.8 falls through to temperate
        // at 100.
        if (nether) {
            percent = 175;
            band = "scorching";
        } else if (biomeTemperature < 0.15F) {
            percent = 75;
            band = "freezing";
        } else if (biomeTemperature < 0.5F) {
            percent = 90;
            band = "cold";
        } else if (biomeTemperature < 1.0F) {
            percent = 100;
            band = "temperate";
        } else if (biomeTemperature < 1.5F) {
            percent = 125;
            band = "warm";
        } else {
            percent = 150;
            band = "hot";
        }

        // Rain lowers drain only outside the Nether. For example, freezing 75 becomes 60, and the
        // clamp below raises it back to 70.
        if (rainingAtPlayer && !nether) {
            percent -= 15;
        }
        // Fire overrides both the value and the band, so any rain reduction is discarded.
        if (onFire) {
            percent = MAXIMUM_DRAIN_PERCENT;
            band = "burning";
        }
        // The clamp keeps the record constructor from throwing on out-of-range sums.
        return new ClimateProfile(band, Math.clamp(percent, MINIMUM_DRAIN_PERCENT, MAXIMUM_DRAIN_PERCENT));
    }

    public static ClimateProfile prepared(ClimateProfile profile, boolean hasFireResistance) {
        // Fire resistance only helps above 100, and it never pushes the result below 100. For
        // example, burning 200 becomes 175, hot 150 becomes 125, and warm 125 becomes 100, all
        // keeping their band.
        if (!hasFireResistance || profile.thirstDrainPercent() <= 100) {
            return profile;
        }
        return new ClimateProfile(
                profile.translationSuffix(),
                Math.max(100, profile.thirstDrainPercent() - 25)
        );
    }

    /**
     * The band must be non-blank and the percent must stay within the bounds above, or
     * construction throws.
     */
    public record ClimateProfile(String translationSuffix, int thirstDrainPercent) {
        public ClimateProfile {
            if (translationSuffix == null || translationSuffix.isBlank()) {
                throw new IllegalArgumentException("Climate band is required");
            }
            if (thirstDrainPercent < MINIMUM_DRAIN_PERCENT || thirstDrainPercent > MAXIMUM_DRAIN_PERCENT) {
                throw new IllegalArgumentException("Climate drain outside the supported range");
            }
        }
    }
}
