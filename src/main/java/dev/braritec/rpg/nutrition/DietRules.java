/*
 * Works out, with pure functions, what eating a food with a given profile mask does. The result is
 * the updated history plus diversity, repeat streak, saturation kept, variety and prepared-meal
 * bonuses, and whether the diet is balanced.
 */
package dev.braritec.rpg.nutrition;

/** Reglas puras de variedad y repetición en la dieta. */
public final class DietRules {
    public static final int BALANCED_DIET_CATEGORIES = 4;
    public static final float NEW_CATEGORY_SATURATION_BONUS = 1.0F;

    private DietRules() {}

    public static Outcome consume(DietData current, int profileMask) {
        if (current == null) throw new IllegalArgumentException("Diet state is required");
        // Checks against the history before adding the new profile, so only categories absent from
        // the last six meals earn the variety bonus.
        boolean introducesCategory = (profileMask & ~current.categoryMask()) != 0;
        DietData updated = current.add(profileMask);
        int repetition = updated.repetitionStreak();
        // Prepared meals keep full saturation directly; other foods go through
        // repetitionRetention.
        int retainedPercent = preparedMealBonus(profileMask) > 0.0F ? 100 : repetitionRetention(repetition);
        float varietyBonus = introducesCategory ? NEW_CATEGORY_SATURATION_BONUS : 0.0F;
        // Balanced once the last six meals together cover at least four categories.
        return new Outcome(updated, updated.diversity(), repetition, retainedPercent, varietyBonus,
                preparedMealBonus(profileMask), updated.diversity() >= BALANCED_DIET_CATEGORIES);
    }

    /** La repetición no reduce la saturación: siempre se conserva el 100 %. */
    public static int repetitionRetention(int streak) {
        return 100;
    }

    public static float preparedMealBonus(int mask) {
        // Counts the set bits among the lowest five, subtracts one and clamps the result to 0..2.
        // For example, 0b00111 gives 2 and a single category gives 0.
        return Math.max(0, Math.min(2, Integer.bitCount(mask & 0b11111) - 1));
    }

    public record Outcome(
            DietData updated,
            int diversity,
            int repetitionStreak,
            int saturationRetainedPercent,
            float varietyBonus,
            float preparedMealBonus,
            boolean balanced
    ) {
        public Outcome {
            // Diversity and streak are at least 1 on the consume path, because it always adds a
            // non-zero profile first.
            if (updated == null
                    || diversity < 1
                    || repetitionStreak < 1
                    || saturationRetainedPercent < 0
                    || saturationRetainedPercent > 100
                    || varietyBonus < 0.0F
                    || preparedMealBonus < 0.0F) {
                throw new IllegalArgumentException("Invalid diet outcome");
            }
        }
    }
}
