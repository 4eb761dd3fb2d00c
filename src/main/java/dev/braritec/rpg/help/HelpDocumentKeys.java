/*
 * Holds the help topics whose documents are built per request. HelpDocuments.request accepts only
 * these keys plus "none", so a topic routed in HelpDocuments.document but absent here can never be
 * requested.
 */
package dev.braritec.rpg.help;

import java.util.Set;

public final class HelpDocumentKeys {
    /**
     * Set.of makes an immutable set and throws on duplicate entries when the class loads, so each
     * key must appear exactly once.
     */
    public static final Set<String> DYNAMIC = Set.of("aurora_harbor", "runic_grades",
            "service", "contextual_tutorial", "orientation_explore", "orientation_build",
            "orientation_colony", "building_examples", "copper", "survival", "spellcraft", "wildlife", "geology",
            "angling", "art", "archaeology", "trade_route", "astral",
            "spirit_halls", "decks", "metamorphosis", "diplomacy", "finances", "sealed_cargo",
            "origins", "household", "guilds", "unique_hunts", "ailments", "lockpicking",
            "rituals", "local_weather", "freshness", "music", "textiles", "necromancy",
            "oaths", "hemomancy", "runic_defence", "maturation", "tanning", "tempering", "sailing",
            "milling", "pressing", "mooring_ballista", "siege_ram",
            "support_catapult", "redstone", "chronomancy", "jewelry", "lapidary", "factions");

    private HelpDocumentKeys() {
    }
}
