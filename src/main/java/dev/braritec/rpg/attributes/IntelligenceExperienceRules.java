/*
 * Computes the experience a player receives once Intelligence adds its bonus, working in
 * hundredths of a point so the fractional remainder comes back as a carry instead of being lost.
 * Callers must store the returned carry and pass it into the next call.
 */
package dev.braritec.rpg.attributes;

/**
 * Dominio determinista de experiencia adicional. La fracción se conserva para
 * que muchas ganancias pequeñas acumulen exactamente el mismo total.
 */
public final class IntelligenceExperienceRules {
    /**
     * Hundredths per whole experience point; a valid carry is always 0 to 99.
     */
    public static final int SCALE = 100;

    private IntelligenceExperienceRules() {
    }

    public static Result apply(int basePoints, int intelligence, int carriedHundredths) {
        return apply(basePoints, intelligence, carriedHundredths, RpgAttributeRules.EXPERIENCE_PERCENT_PER_INTELLIGENCE);
    }

    public static Result apply(
        int basePoints,
        int intelligence,
        int carriedHundredths,
        double percentPerIntelligence
    ) {
        if (intelligence < 0 || intelligence > RpgAttributeRules.MAX_PRIMARY_ATTRIBUTE) {
            throw new IllegalArgumentException("Intelligence outside the approved range");
        }
        if (carriedHundredths < 0 || carriedHundredths >= SCALE) {
            throw new IllegalArgumentException("Invalid experience carry");
        }
        if (!Double.isFinite(percentPerIntelligence)
            || percentPerIntelligence < 0
            || percentPerIntelligence > 5) {
            throw new IllegalArgumentException("Invalid Intelligence experience multiplier");
        }
        // Non-positive awards and zero Intelligence pass through unchanged and leave the carry as
        // it was.
        if (basePoints <= 0 || intelligence == 0) {
            return new Result(basePoints, carriedHundredths);
        }
        // The bonus in hundredths is base × Intelligence × percent, because a percent of a point
        // is a hundredth. Example: 30 base, Intelligence 5, 1.0 percent and carry 30 give 150 + 30
        // = 180, so 31 points are awarded and 80 carried.
        long bonus = Math.round((double) basePoints * intelligence * percentPerIntelligence) + carriedHundredths;
        long awarded = basePoints + bonus / SCALE;
        return new Result(awarded > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) awarded, (int) (bonus % SCALE));
    }

    public record Result(int awardedPoints, int carriedHundredths) {
    }
}
