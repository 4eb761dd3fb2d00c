/*
 * Lists the help topic ids, maps a few alternate ids to their canonical topic, and provides
 * accent- and case-insensitive word matching for help search.
 */
package dev.braritec.rpg.help;

import java.text.Normalizer;
import java.util.List;
import java.util.Locale;

public final class HelpIndex {
    /**
     * Immutable list; the order written here is the order callers see when iterating.
     */
    public static final List<String> TOPICS = List.of(
            "contextual_tutorial", "orientation_explore", "orientation_build", "orientation_colony",
            "service", "aurora_harbor", "building_examples", "community_creations",
            "start", "stuck", "objective", "survival", "copper", "combat", "melee_weapons", "dual_weapons",
            "wounded", "ailments", "death_remains", "automation", "redstone",
            "sky_detectors", "redstone_alarms", "runic_defence", "mooring_ballista", "siege_ram", "support_catapult", "mobile_cargo", "rail_freight", "milling",
            "pressing", "maturation", "tanning", "tempering", "textiles", "accounts", "character", "cosmetics", "aurora_survival",
            "workshop", "professions", "masters", "attributes", "claims", "code_lock",
            "siege", "teams", "seasons", "climate", "nutrition", "freshness", "agriculture", "husbandry",
            "angling", "brewing", "master_preparations", "enchantstudy", "runic_grades", "spellcraft",
            "scrolls", "illusions", "metamorphosis", "countermagic", "hemomancy", "necromancy", "oaths", "rituals",
            "local_weather", "chronomancy", "jewelry", "lapidary", "community", "trade_route", "origins",
            "household", "guilds", "factions", "diplomacy", "finances", "justice", "sealed_cargo",
            "commissions", "unique_hunts", "living", "discoveries",
            "campaigns", "nether", "endgame", "ecos", "linked_realms",
            "spirit_halls", "astral", "companions",
            "pets", "allay", "highlands", "stables",
            "voyages", "air", "ocean", "railway", "navigation", "sailing", "decks",
            "camping", "herbarium", "archaeology", "lockpicking",
            "fossils", "draconic", "drakes",
            "heraldry", "library", "fence_ropes", "art", "gardening", "apiculture", "reef", "shore",
            "wildlife", "sky", "temples", "investigations", "illagers",
            "trialrooms", "echoes", "palegarden",
            "geology", "caravans", "fletching", "artisan", "music", "monuments", "archive",
            "stealth", "mmr", "rules");

    /**
     * Aliases resolve to an id listed in TOPICS. Any other id, known or not, comes back unchanged,
     * so the result is not guaranteed to be in TOPICS.
     */
    public static String canonical(String id) {
        return switch (id) {
            case "alchemy" -> "brewing";
            case "enchanting" -> "enchantstudy";
            case "encounters" -> "combat";
            default -> id;
        };
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, \p{M} strips those
     * marks, and the text is then lowercased and trimmed. The ROOT locale avoids locale-specific
     * case rules, so " Café " always becomes "cafe".
     */
    public static String searchText(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).strip();
    }

    /**
     * Every whitespace-separated word of the normalized query must occur as a substring of the
     * normalized document, in any order, so "rail power" matches "Power for Rail lines". A blank
     * query normalizes to "", which splits into a single empty word; contains("") is always true,
     * so it matches every document.
     */
    public static boolean matches(String query, String document) {
        String text = searchText(document);
        return java.util.Arrays.stream(searchText(query).split("\\s+")).allMatch(text::contains);
    }

    private HelpIndex() {
    }
}
