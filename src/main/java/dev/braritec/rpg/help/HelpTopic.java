/*
 * The help chapters, each with a fixed persisted bit that does not depend on declaration order, so
 * reordering constants leaves stored masks valid. mask feeds HelpProgress and HelpUnlockRule,
 * translationKey builds lowercase locale keys, and fromContextKey maps any translation key to a
 * chapter by matching substrings.
 */
package dev.braritec.rpg.help;

import java.util.Locale;

/** The complete, stable set of progressive help chapters. */
public enum HelpTopic {
    SURVIVAL(0),
    ATTRIBUTES(1),
    MMR(2),
    NUTRITION(3),
    CLIMATE(4),
    CLAIMS(5),
    SIEGE(6),
    TEAMS(7),
    COMPANIONS(8),
    NAVIGATION(9),
    AGRICULTURE(10),
    COMMISSIONS(11),
    ENCHANTING(12),
    ALCHEMY(13),
    AUTOMATION(14),
    DEATH_REMAINS(15),
    ENCOUNTERS(16),
    ENDGAME(17),
    CODE_LOCK(18),
    NETHER(19),
    OCEAN(20),
    STEALTH(21),
    PROFESSIONS(22),
    ARCHIVE(23);

    private final int persistedBit;

    HelpTopic(int persistedBit) {
        this.persistedBit = persistedBit;
    }

    public long mask() {
        // Example: CLAIMS has bit 5 and mask 32.
        return 1L << persistedBit;
    }

    public String translationKey(String suffix) {
        return "help.braritec_rpg." + name().toLowerCase(Locale.ROOT) + "." + suffix;
    }

    static {
        // Fails class initialisation if a bit is outside 0 to 62 or used twice, which keeps the
        // sign bit free and masks nonnegative.
        long usedBits = 0L;
        for (HelpTopic topic : values()) {
            if (topic.persistedBit < 0 || topic.persistedBit >= 63) {
                throw new IllegalStateException("Help topic persisted bit is out of range: " + topic);
            }
            long bit = 1L << topic.persistedBit;
            if ((usedBits & bit) != 0L) {
                throw new IllegalStateException("Duplicate help topic persisted bit: " + topic.persistedBit);
            }
            usedBits |= bit;
        }
    }

    /** Resolves a player-visible translatable context to its dedicated chapter. */
    public static HelpTopic fromContextKey(String translationKey) {
        // Returns null for a null key or when no fragment matches.
        if (translationKey == null) return null;
        String key = translationKey.toLowerCase(java.util.Locale.ROOT);
        // Matching is case-insensitive, and the first matching test wins, so order matters. A key
        // containing both siege and claim resolves to SIEGE. A key with pressure resolves to OCEAN
        // before the climate test is reached.
        if (contains(key, "endgame", "end_progression", "end_echo")) return ENDGAME;
        if (contains(key, "nether_campaign", "nether_progression", "infernal_ward")) return NETHER;
        if (contains(key, "ocean_campaign", "ocean_progression", "pressure", "diving_belt",
                "ocean_vessel")) return OCEAN;
        if (contains(key, "stealth", "sigilo", "suspicious", "ambush", "perception"))
            return STEALTH;
        if (contains(key, "profession", "mastery", "maestr")) return PROFESSIONS;
        if (contains(key, "siege", "raid", "asalto")) return SIEGE;
        if (contains(key, "code_lock") || key.matches(".*(^|[^a-z])pin([^a-z]|$).*")) return CODE_LOCK;
        if (contains(key, "claim", "beacon", "territor", "item_boundary")) return CLAIMS;
        if (contains(key, "mmr", "rating", "antifarm", "farm_reduction", "equipment_spawner",
                "equipment_repeated")) return MMR;
        if (contains(key, "nutrition", "diet", "meal", "food_variety")) return NUTRITION;
        if (contains(key.replace("wheat", ""), "season", "temperature", "climate", "cold", "heat"))
            return CLIMATE;
        if (contains(key, "thirst", "energy", "stamina", "hunger")) return SURVIVAL;
        if (contains(key, "attribute", "progression", "fletching", "specialization"))
            return ATTRIBUTES;
        if (contains(key, "team", "clan", "friendly_fire", "guild_project")) return TEAMS;
        if (contains(key, "companion", "pet", "whistle", "mount")) return COMPANIONS;
        if (contains(key, "atlas", "navigation", "waypoint", "map_marker")) return NAVIGATION;
        if (contains(key, "agriculture", "crop", "soil", "compost", "greenhouse"))
            return AGRICULTURE;
        if (contains(key, "commission", "village", "villager_quest", "unique_hunt"))
            return COMMISSIONS;
        if (contains(key, "alchemy", "brewing", "potion")) return ALCHEMY;
        if (contains(key, "enchant", "arcane_knowledge")) return ENCHANTING;
        if (contains(key, "archive", "resonance_archive", "índice del almacén", "indexer"))
            return ARCHIVE;
        if (contains(key, "hopper", "railway", "train", "piston", "automation", "storage",
                "insulated_conductor", "block_placer", "block_breaker")) return AUTOMATION;
        if (contains(key, "death_remains", "grave", "tomb", "recovery")) return DEATH_REMAINS;
        if (contains(key, "boss", "dungeon", "encounter", "legendary")) return ENCOUNTERS;
        return null;
    }

    private static boolean contains(String value, String... fragments) {
        for (String fragment : fragments) {
            // Plain substring test, with no word boundaries.
            if (value.contains(fragment)) return true;
        }
        return false;
    }
}
