/*
 * Holds one profession's progress, derived from raw experience through ProfessionMasteryRules,
 * with progress expressed in basis points where 10,000 is a full level and level 50 or above
 * counts as mastered.
 */
package dev.braritec.rpg.profession;

public record ProfessionProgressView(
        Profession profession,
        int experience,
        int level,
        int levelStartExperience,
        int nextLevelExperience,
        int progressBasisPoints,
        ProfessionTier tier,
        boolean mastered
) {
    public static ProfessionProgressView from(Profession profession, int rawExperience) {
        int experience = ProfessionMasteryRules.clampExperience(rawExperience);
        int level = ProfessionMasteryRules.levelForExperience(experience);
        boolean mastered = level >= 50;
        int levelStart = ProfessionMasteryRules.experienceForLevel(level);
        int nextLevel = mastered
                ? ProfessionMasteryRules.experienceForLevel(50)
                : ProfessionMasteryRules.experienceForLevel(level + 1);
        int span = nextLevel - levelStart;
        // For example, a level running from 100 to 200 experience with 150 earned gives 5,000;
        // span <= 0 avoids dividing by zero and reports full progress.
        int progress = mastered || span <= 0 ? 10_000 : Math.min(10_000, (experience - levelStart) * 10_000 / span);

        return new ProfessionProgressView(
                profession,
                experience,
                level,
                levelStart,
                nextLevel,
                progress,
                ProfessionTier.forLevel(level),
                mastered
        );
    }

    /**
     * Mastered views report zero experience into the level and zero needed, so displays show no
     * further bar.
     */
    public int experienceIntoLevel() {
        return mastered ? 0 : experience - levelStartExperience;
    }

    public int experienceNeededForLevel() {
        return mastered ? 0 : nextLevelExperience - levelStartExperience;
    }
}
