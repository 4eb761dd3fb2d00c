/*
 * Lists gameplay milestones, each stored as the bit at its ordinal in a long mask used by
 * HelpProgress and HelpRequirement. Because the bit comes from declaration order, inserting or
 * reordering constants shifts the bits of all later ones. That changes the meaning of masks
 * already persisted.
 */
package dev.braritec.rpg.help;

/**
 * Training milestones observed during normal play; each one occupies a persisted bit.
 */
public enum HelpMilestone {
    SURVIVAL_PRESSURE_EXPERIENCED,
    SURVIVAL_RECOVERED,
    ATTRIBUTE_POINT_AVAILABLE,
    ATTRIBUTE_POINT_SPENT,
    RATED_COMBAT_COMPLETED,
    MMR_RATING_CHANGED,
    MEAL_EFFECT_OBSERVED,
    DIET_DIVERSIFIED,
    CLIMATE_EFFECT_OBSERVED,
    SEASON_CYCLE_OBSERVED,
    CLAIM_INTERACTION,
    CLAIM_CREATED_OR_AUTHORIZED,
    SIEGE_WARNING_OBSERVED,
    SIEGE_RESOLVED,
    TEAM_INTERACTION,
    TEAM_MEMBERSHIP_CHANGED,
    COMPANION_INTERACTION,
    COMPANION_ORDER_COMPLETED,
    MAP_OR_ATLAS_INTERACTION,
    ATLAS_MARKER_CREATED,
    CROP_OR_COMPOST_INTERACTION,
    AGRICULTURE_BONUS_EARNED,
    VILLAGER_COMMISSION_OFFERED,
    COMMISSION_COMPLETED,
    ENCHANTING_KNOWLEDGE_SEEN,
    ENCHANTMENT_SELECTED,
    BREWING_INTERACTION,
    ALCHEMY_RECIPE_COMPLETED,
    AUTOMATION_INTERACTION,
    AUTOMATION_CONFIGURED,
    PLAYER_DIED_WITH_ITEMS,
    DEATH_REMAINS_RECOVERED,
    SPECIAL_ENCOUNTER_STARTED,
    SPECIAL_ENCOUNTER_COMPLETED,
    ENTERED_END,
    ENDGAME_MILESTONE_COMPLETED,
    CODE_LOCK_INTERACTION,
    CODE_LOCK_CONFIGURED,
    ATLAS_PAGE_ADDED,
    ALCHEMY_KNOWLEDGE_COMPLETED,
    CLIMATE_PRESSURE_EXPERIENCED,
    CLIMATE_ADAPTATION_COMPLETED,
    ENTERED_NETHER,
    NETHER_MILESTONE_COMPLETED,
    ENTERED_OCEAN,
    OCEAN_MILESTONE_COMPLETED,
    OCEAN_VESSEL_UPGRADED,
    STEALTH_SUSPICION_OBSERVED,
    STEALTH_AMBUSH_COMPLETED,
    STEALTH_COUNTERMEASURE_OBSERVED,
    PROFESSION_ACTION_COMPLETED,
    PROFESSION_MASTERED,
    CHORUS_CRYSTAL_ACQUIRED,
    ARCHIVE_GOLEM_LINKED,
    ARCHIVE_TRANSFER_COMPLETED;

    static {
        // Runs at class initialisation. Capping at 63 leaves bit 63, the sign bit, unused, so
        // every mask stays nonnegative as the mask records require.
        if (values().length > 63) {
            throw new IllegalStateException(
                    "Progressive help supports at most 63 persisted milestones");
        }
    }

    public long mask() {
        // Example: SURVIVAL_RECOVERED has ordinal 1 and mask 2.
        return 1L << ordinal();
    }
}
